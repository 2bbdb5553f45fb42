/*
 * Runs the SMS check of a phone number before an order moves on to its next screen. The static
 * verifyFirst redirects an intent here only while the number still needs checking. onCreate starts
 * VerificationIntentService with a result receiver. When the receiver reports success, the
 * expected code is loaded and the flipper moves to the entry page. The code can then be typed in
 * or read from an incoming SMS caught by a receiver that lives between onResume and onPause. A
 * match marks the number verified and opens the summary or the upload screen, chosen by the mode
 * extra.
 */
package in.fenlarex.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import in.fenlarex.app.R;
import in.fenlarex.app.helper.DateChangeHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.helper.ProductHelper;
import in.fenlarex.app.model.Config;
import in.fenlarex.app.utilities.VerificationIntentService;
import in.fenlarex.app.utilities.VerifyUser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerificationConfirmationActivity extends AppCompatActivity {
    public final static String MOBILE_NUMBER = "in.fenlarex.app.activity.MOBILE_NUMBER";
    public final static String MODE = "in.fenlarex.app.activity.MODE";
    public final static String BROWSE = "in.fenlarex.app.activity.BROWSE";
    public static final String UPLOAD = "in.fenlarex.app.activity.UPLOAD";
    public final static String EXTRA_PARAM1 = "in.fenlarex.app.activity.PARAM1";
    public final static String EXTRA_PARAM2 = "in.fenlarex.app.activity.PARAM2";

    /**
     * An order whose phone number is not yet verified by SMS goes through this screen first; the
     * intent keeps every extra that the next screen reads.
     */
    public static Intent verifyFirst(Context context, Intent next, String mobile) {
        // Redirection happens only when both tests pass. With SMS verification off, or with a
        // number already verified, next comes back untouched and the caller goes straight to its
        // own target.
        if (Config.isSmsVerificationOn(context) && !new VerifyUser(context).isMobileVerified(mobile)) {
            next.setClass(context, VerificationConfirmationActivity.class);
            next.putExtra(MOBILE_NUMBER, mobile);
        }
        return next;
    }

    private String mobileNumber;
    /**
     * This holds BROWSE or UPLOAD. It picks which pair of extras getData reads and which screen
     * verificationSuccessFull opens.
     */
    private String mode;
    /**
     * The two bundles are filled only in BROWSE mode. The two strings below them are filled only
     * in UPLOAD mode. The other pair stays null.
     */
    private Bundle parmBundle1;
    private Bundle parmBundle2;
    private String parmString1;
    private String parmString2;
    private EditText inputCodeEditText;
    public Toolbar mToolbar;
    private VerifyUser verifyUser;
    private Button verifyButton;
    private BroadcastReceiver broadcastReceiver;
    IntentFilter intentFilter;
    /**
     * The expected code. It stays null until the service reports success, so any check made before
     * then fails with "Incorrect Code".
     */
    private String storedCode;
    private ViewFlipper viewFlipper;
    private VerificationResultReceiver verificationResultReceiver;
    private Handler mHandler;
    private LinearLayout requestVerificationCode;
    private LinearLayout failedRequestVerificationCode;
    private Button retryVerificationButton;
    private ProductHelper productHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
        setContentView(R.layout.activity_verification_viewflipper);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        getData();

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.final_checkout_actionbar);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("SMS Verification");
        ImageView iv = (ImageView) findViewById(R.id.backButton);
        iv.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }
        );
        // The Handler is built on the main thread, so the delayed runnable in
        // VerificationResultReceiver touches views on that thread.
        mHandler=new Handler();
        verificationResultReceiver=new VerificationResultReceiver(mHandler);
        Intent i = new Intent(this, VerificationIntentService.class);
        i.putExtra(VerificationIntentService.RECEIVER,verificationResultReceiver);
        i.putExtra(VerificationIntentService.MOBILE_NUMBER, mobileNumber);
        startService(i);
        MixPanelAnalytics.startEvent(this, "SMS Verification");
        viewFlipper=(ViewFlipper)findViewById(R.id.viewFlipper);
        requestVerificationCode=(LinearLayout)findViewById(R.id.requestionVerificationCode);
        failedRequestVerificationCode=(LinearLayout)findViewById(R.id.failedverificationRequest);
        verifyUser = new VerifyUser(this);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);

        inputCodeEditText = (EditText) findViewById(R.id.codeInputEditText);
        verifyButton = (Button) findViewById(R.id.verifyButton);

        // This filter is built again in onResume before registration, so the value set here is
        // replaced on each resume.
        intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        verifyButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String inputCode = inputCodeEditText.getText().toString();
                        // A typed code is accepted only on an exact string match with the stored
                        // one. Leading zeros and spaces count.
                        if (inputCode.equals(storedCode)) {
                            verificationSuccessFull();
                            MixPanelAnalytics.endEvent(VerificationConfirmationActivity.this, "SMS Verification");
                        } else {
                            Toast.makeText(VerificationConfirmationActivity.this, "Incorrect Code", Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );
        retryVerificationButton=(Button)findViewById(R.id.retryVerificationButton);
        retryVerificationButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry swaps back to the waiting layout and restarts the service with the
                        // same receiver and number. A new result then goes through onReceiveResult
                        // again.
                        failedRequestVerificationCode.setVisibility(View.GONE);
                        requestVerificationCode.setVisibility(View.VISIBLE);
                        Intent i = new Intent(VerificationConfirmationActivity.this, VerificationIntentService.class);
                        i.putExtra(VerificationIntentService.RECEIVER,verificationResultReceiver);
                        i.putExtra(VerificationIntentService.MOBILE_NUMBER, mobileNumber);
                        startService(i);

                    }
                }
        );

        inputCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The verify button shows only at exactly four characters. For example, typing
                // "482" keeps it hidden, and "4821" reveals it.
                if (editable.length() == 4) {
                    verifyButton.setVisibility(View.VISIBLE);
                } else {
                    verifyButton.setVisibility(View.GONE);
                }
            }
        });
        setReceiver();
    }

    private void getData() {
        Intent i = getIntent();
        mobileNumber = i.getStringExtra(MOBILE_NUMBER);
        mode = i.getStringExtra(MODE);

        // Each mode reads EXTRA_PARAM1 and EXTRA_PARAM2 under its own type: bundles for BROWSE and
        // strings for UPLOAD.
        if (mode.equals(BROWSE)) {
            parmBundle1 = i.getBundleExtra(EXTRA_PARAM1);
            parmBundle2 = i.getBundleExtra(EXTRA_PARAM2);
        }
        if (mode.equals(UPLOAD)) {
            parmString1 = i.getStringExtra(EXTRA_PARAM1);
            parmString2 = i.getStringExtra(EXTRA_PARAM2);
        }
    }

    private void verificationSuccessFull() {
        // The number is marked verified before navigation, so a later verifyFirst for this number
        // no longer redirects here.
        verifyUser.setVerifiedNumber(mobileNumber);
        if (mode.equals(BROWSE)) {
            Intent i = new Intent(this, SummaryActivity.class);
            // All incoming extras, mobile number and mode among them, are copied forward first.
            // The two bundles are then put again under the same keys.
            i.putExtras(getIntent());
            i.putExtra(EXTRA_PARAM1, parmBundle1);
            i.putExtra(EXTRA_PARAM2, parmBundle2);
            startActivity(i);
        }
        if (mode.equals(UPLOAD)) {
            Intent i = new Intent(this, S3UploadActivity.class);
            i.putExtra(EXTRA_PARAM1, parmString1);
            i.putExtra(EXTRA_PARAM2, parmString2);
            startActivity(i);
        }
        // Finishing removes this screen, so Back from the next screen skips the verification step.
        finish();
     }

    private void setReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                final Bundle bundle = intent.getExtras();
                String inputCode = "";

                if (bundle != null) {
                    // The parts of a multipart SMS are joined in order into one body before the
                    // code is searched for.
                    Object[] pdusObj = (Object[]) bundle.get("pdus");
                    SmsMessage[] msgs = new SmsMessage[pdusObj.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                        inputCode += msgs[i].getMessageBody().toString();
                    }
                    // Only messages that contain the fixed marker text are examined. Other SMS are
                    // ignored, with no toast.
                    if (inputCode.indexOf("instafrsh") != -1) {
                        Pattern p = Pattern.compile("[0-9]+");

                    /** Creates a matcher that will match the input sequence against
                     the numeric sequence defined by a pattern**/
                        Matcher m = p.matcher(inputCode);

                    /** Finds and returns the first substring of digits **/
                        if (m.find()) {
                            // The first run of digits is taken as the code. For example, "code
                            // 4821 for order 77" yields "4821", but a body with digits before the
                            // code yields those earlier digits instead.
                            inputCode = m.group();
                            if (inputCode.equals(storedCode)) {
                                verifyUser.setVerifiedNumber(mobileNumber);

                                MixPanelAnalytics.endEvent(VerificationConfirmationActivity.this, "SMS Verification");
                                verificationSuccessFull();

                            } else {
                                Toast.makeText(VerificationConfirmationActivity.this, "Incorrect Code", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_verification_confirmation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // This unregisters the receiver object that onResume registered. The pairing holds because
        // setReceiver is called only in onCreate and onResume.
        unregisterReceiver(broadcastReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initialize();
        DateChangeHelper.checkDateChange(this);
        // A fresh receiver is built on each resume and registered for incoming SMS. SMS arriving
        // while the screen is paused are not seen.
        setReceiver();
        intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(broadcastReceiver,intentFilter);
    }

    private void initialize() {
        productHelper = ProductHelper.getInstance(getApplicationContext());
    }

    /**
     * This receiver gets the service outcome. It reads only the result code, and resultData is
     * ignored.
     */
    class VerificationResultReceiver extends ResultReceiver {
        public VerificationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(final int resultCode, Bundle resultData) {
            // The outcome is applied after a 500 ms delay on mHandler rather than at once.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // On failure, the waiting layout is swapped for the retry layout and no code
                    // is stored.
                    if(resultCode==VerificationIntentService.FAILURE_RESULT) {
                        requestVerificationCode.setVisibility(View.GONE);
                        failedRequestVerificationCode.setVisibility(View.VISIBLE);
                    } else {
                            // On success, the expected code is read from VerifyUser. The flipper
                            // then advances to the entry page, and the screen is kept on while the
                            // user waits for the SMS.
                            storedCode = verifyUser.getVerificationCode();
                            viewFlipper.showNext();
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                         }
                }
            }, 500);
        }
    }
}
