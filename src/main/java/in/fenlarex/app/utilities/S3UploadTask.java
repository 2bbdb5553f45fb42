package in.fenlarex.app.utilities;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import in.fenlarex.app.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Uploads one file (the path given to execute) to the s3_bucket bucket under the key
 * <pending mobile>/<yyyyMMdd_HHmmss>, with the label (the delivery address line) as the object's
 * "label" metadata. AWSClientManager.init must have run. The listener is called on the UI thread.
 */
public class S3UploadTask extends AsyncTask<String, Void, S3TaskResult> {

    public interface UploadTaskFinishedListener {
        void onTaskFinished(S3TaskResult result);
    }

    private Context appContext;
    private UploadTaskFinishedListener listener;
    private String label;

    public S3UploadTask(Context context, UploadTaskFinishedListener listener, String label) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
        this.label = label;
    }

    @Override
    protected S3TaskResult doInBackground(String... filePaths) {
        S3TaskResult result = new S3TaskResult();
        String bucket = appContext.getString(R.string.s3_bucket);
        String key = new VerifyUser(appContext).getPendingMobile() + "/"
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        ObjectMetadata metadata = new ObjectMetadata();
        metadata.addUserMetadata("label", label);
        PutObjectRequest request = new PutObjectRequest(bucket, key, new File(filePaths[0]))
                .withMetadata(metadata);
        try {
            AWSClientManager.getS3Client().putObject(request);
        } catch (AmazonClientException e) {
            // The message is what the failure is reported with; a null one would read as success.
            result.setErrorMessage(e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return result;
    }

    @Override
    protected void onPostExecute(S3TaskResult result) {
        listener.onTaskFinished(result);
    }
}
