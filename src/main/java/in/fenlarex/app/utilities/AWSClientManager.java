package in.fenlarex.app.utilities;

import android.content.Context;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import in.fenlarex.app.R;

/**
 * Holds the one S3 client the upload code uses. The keys and the endpoint are settings
 * (s3_access_key, s3_secret_key, s3_endpoint); objects are addressed path-style,
 * i.e. <endpoint>/<bucket>/<key>.
 */
public class AWSClientManager {

    private static AmazonS3Client s3Client = null;

    public static void init(Context context) {
        Context appContext = context.getApplicationContext();
        BasicAWSCredentials credentials = new BasicAWSCredentials(
                appContext.getString(R.string.s3_access_key),
                appContext.getString(R.string.s3_secret_key));
        AmazonS3Client client = new AmazonS3Client(credentials);
        client.setEndpoint(appContext.getString(R.string.s3_endpoint));
        client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
        s3Client = client;
    }

    /**
     * Null until init has run.
     */
    public static AmazonS3Client getS3Client() {
        return s3Client;
    }
}
