/*
 * Shows the progress, success or failure of uploading one file whose path and name arrive as
 * intent extras, and lets the user retry or move on to the chat screen. onCreate wires the views
 * and buttons, then callS3 starts an S3UploadTask when a connection is present. The task reports
 * back through finishedListener, which switches the visible panel and, on success, records the
 * path through uploadHelper. A status string moves from Pending to Sent and then to Success or
 * Fail, and onBackPressed reads it to decide whether leaving is blocked, redirected or normal.
 */
package in.fenlarex.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.fenlarex.app.R;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.helper.DateChangeHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.UploadHelper;
import in.fenlarex.app.utilities.AWSClientManager;
import in.fenlarex.app.utilities.ConnectionDetector;
import in.fenlarex.app.utilities.S3TaskResult;
import in.fenlarex.app.utilities.S3UploadTask;

import org.json.JSONObject;

public class S3UploadActivity extends AppCompatActivity {

    /**
     * Values for s3UploadStatus. Only Sent and Success change what back does; Pending and Fail
     * both fall through to the default back behaviour.
     */
    private static final String S3_STATUS_FAIL = "Fail";
    private static final String S3_STATUS_SENT = "Sent";
    private static final String S3_STATUS_SUCCESS = "Success";
    private static final String S3_STATUS_PENDING = "Pending";
    private String s3UploadStatus;
    private String filePathParm;
    private String fileNameParm;
    private LinearLayout s3OrderPlace;
    private RelativeLayout s3OrderSuccessfull;
    private LinearLayout s3OrderFailed;
    private Button s3RetryButton;
    private Button s3ContinueShoppingButton;
    private S3UploadTask s3UploadTask;
    private ConnectionDetector connectionDetector;
    private TextView s3UploadErrorMessage;
    private UploadHelper uploadHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the views are set up so that uploadHelper is ready before any task can reach
        // the success branch of finishedListener, which calls it.
        initialize();
        setContentView(R.layout.activity_s3_upload);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        // Passing only DISPLAY_SHOW_CUSTOM replaces all other display options, so the stock title
        // and home icon give way to the custom view set next.
        getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        //Custom Design for Action Bar
        getSupportActionBar().setCustomView(R.layout.final_checkout_actionbar);
        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText("Summary");
        ImageView iv = (ImageView) findViewById(R.id.backButton);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        connectionDetector = new ConnectionDetector(this);
        s3OrderPlace = (LinearLayout) findViewById(R.id.s3PlaceOrder);
        s3OrderSuccessfull = (RelativeLayout) findViewById(R.id.s3OrderSuccessful);
        s3OrderFailed = (LinearLayout) findViewById(R.id.s3UploadFailed);
        s3RetryButton = (Button) findViewById(R.id.retryS3UploadButton);
        s3ContinueShoppingButton = (Button) findViewById(R.id.s3ContinueShoppingButton);
        s3UploadErrorMessage = (TextView) findViewById(R.id.s3UploadErrorMessage);
        // Stays Pending when callS3 finds no connection, so a back press then leaves the screen
        // normally.
        s3UploadStatus = S3_STATUS_PENDING;

        // Getting params from the calling activity
        filePathParm = getIntent().getStringExtra("in.fenlarex.app.activity.PARAM1");
        // Both extras are handed on unchanged to every S3UploadTask, and filePathParm is also the
        // value uploadHelper records on success.
        fileNameParm = getIntent().getStringExtra("in.fenlarex.app.activity.PARAM2");

        /**
         * Retries the upload, or shows the internet error when offline
         */
        s3RetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (connectionDetector.isConnectingToInternet()) {
                    // finishedListener never sets the error text, so the text must be reset here.
                    // Otherwise a failure after an offline attempt would still show the internet
                    // message.
                    s3UploadErrorMessage.setText(getString(R.string.s3_upload_generic_error));
                    s3OrderFailed.setVisibility(View.GONE);
                    s3OrderPlace.setVisibility(View.VISIBLE);
                    // Sent makes back show the wait snackbar instead of leaving while the retried
                    // upload runs.
                    s3UploadStatus = S3_STATUS_SENT;
                    // A fresh task is built for each attempt, and it reports to the same
                    // finishedListener as the first one.
                    s3UploadTask = new S3UploadTask(S3UploadActivity.this, finishedListener, fileNameParm);
                    s3UploadTask.execute(filePathParm);
                } else {
                    s3UploadErrorMessage.setText(getString(R.string.s3_upload_internet_error));
                    s3OrderPlace.setVisibility(View.GONE);
                    s3OrderFailed.setVisibility(View.VISIBLE);
                }
            }
        });

        s3ContinueShoppingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(S3UploadActivity.this, FireBaseChatActivity.class);
                // CLEAR_TOP removes any screens stacked above an existing chat activity, and
                // finish drops this screen so back cannot return to a finished upload.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        // Initialised before callS3 starts the first upload task.
        AWSClientManager.init(this);
        callS3();
    }

    private void callS3() {
        // Offline, no task starts and the status stays Pending. The retry button becomes the only
        // way to try again.
        if (connectionDetector.isConnectingToInternet()) {
            s3OrderPlace.setVisibility(View.VISIBLE);
            s3UploadTask = new S3UploadTask(this, finishedListener, fileNameParm);
            s3UploadTask.execute(filePathParm);
            s3UploadStatus = S3_STATUS_SENT;
        } else {
            s3UploadErrorMessage.setText(getString(R.string.s3_upload_internet_error));
            s3OrderPlace.setVisibility(View.GONE);
            s3OrderFailed.setVisibility(View.VISIBLE);
            // JSONObject.put can throw JSONException. Swallowing it here keeps an analytics
            // problem from interfering with the failure panel that is already shown.
            try {
                JSONObject mixpanelEventParams = new JSONObject();
                mixpanelEventParams.put("detail", "No internet connection");
                MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.photo_order_failed, mixpanelEventParams);
            } catch (Exception e) {
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Never null here, because onCreate sets the status before any back press can reach this
        // method.
        if (s3UploadStatus.equals(S3_STATUS_SENT)) {
            Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "Please wait.. Your order is being placed", Snackbar.LENGTH_SHORT);
            View view = snackbar.getView();
            view.setBackgroundColor(Color.RED);
            TextView textView = (TextView) view.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(4);
            snackbar.show();
        } else if (s3UploadStatus.equals(S3_STATUS_SUCCESS)) {
            // A successful upload makes back behave like the continue button, but with the reverse
            // slide animation.
            Intent intent = new Intent(this, FireBaseChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            finish();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }


    /**
     * Whenever upload Status pop Error in case there is error in upload
     */
    S3UploadTask.UploadTaskFinishedListener finishedListener = new S3UploadTask.UploadTaskFinishedListener() {

        @Override
        public void onTaskFinished(S3TaskResult result) {
            // A non-null error message is what marks failure. The message text itself, not a code,
            // is sent as the analytics detail. The failure panel shows whatever error text is
            // currently set: the layout's text at first, the generic message after a retry.
            if (result.getErrorMessage() != null) {
                s3UploadStatus = S3_STATUS_FAIL;
                s3OrderPlace.setVisibility(View.GONE);
                s3OrderFailed.setVisibility(View.VISIBLE);
                try{
                    JSONObject mixpanelEventParams = new JSONObject();
                    mixpanelEventParams.put("detail", result.getErrorMessage());
                    MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.photo_order_failed, mixpanelEventParams);
                }
                catch(Exception e){
                }
            } else {
                s3OrderPlace.setVisibility(View.GONE);
                s3OrderSuccessfull.setVisibility(View.VISIBLE);
                s3UploadStatus = S3_STATUS_SUCCESS;
                // Only a successful upload gets recorded, with the file path it was started with.
                uploadHelper.insertUploads(filePathParm);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The helper instance is fetched again each time the screen returns to the foreground.
        initialize();
        DateChangeHelper.checkDateChange(this);
    }

    /**
     * Initialize Helpers
     */
    private void initialize() {
        uploadHelper = UploadHelper.getInstance(getApplicationContext());
    }
}
