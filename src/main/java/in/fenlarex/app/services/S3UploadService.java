package in.fenlarex.app.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.amazonaws.AmazonClientException;

import in.fenlarex.app.R;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.utilities.AWSClientManager;

import java.io.File;

/**
 * Uploads a chat photo to S3 on its worker thread. Extras: PARAM1 the local file path, PARAM2 the
 * object key (<mobile>/<yyyyMMdd_HHmmss>), MODE "in.fenlarex.app.activity.UPLOAD".
 * Done: the path is recorded in "uploads" and dropped from "pending", then the local broadcast
 * UPLOAD_FINISHED is sent. Failed: the path stays pending and UPLOAD_FAILED is sent, so the chat
 * screen can mark the row failed and offer retry. Both carry the path as PARAM1.
 */
public class S3UploadService extends IntentService {

    public static final String PARAM1 = "in.fenlarex.app.activity.PARAM1";
    public static final String PARAM2 = "in.fenlarex.app.activity.PARAM2";
    public static final String UPLOAD_FINISHED = "fenlarex_upload_finished";
    public static final String UPLOAD_FAILED = "fenlarex_upload_failed";

    public S3UploadService() {
        super("S3UploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filePath = intent.getStringExtra(PARAM1);
        String key = intent.getStringExtra(PARAM2);

        if (AWSClientManager.getS3Client() == null) {
            AWSClientManager.init(this);
        }

        Intent outcome;
        try {
            AWSClientManager.getS3Client().putObject(getString(R.string.s3_bucket), key, new File(filePath));
            OrderHelper orderHelper = OrderHelper.getInstance(getApplicationContext());
            orderHelper.insertUploads(filePath);
            orderHelper.removePending(filePath);
            outcome = new Intent(UPLOAD_FINISHED);
        } catch (AmazonClientException e) {
            Log.d("S3UploadService", "Upload of " + filePath + " failed: " + e.getMessage());
            outcome = new Intent(UPLOAD_FAILED);
        }
        outcome.putExtra(PARAM1, filePath);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(outcome);
    }
}
