/*
 * Runs on the IntentService worker thread. It makes a fresh code through VerifyUser, builds the
 * message, and posts it as a form-encoded body to the gateway URL with HttpURLConnection. Success
 * needs both a 200 response and a JSON body whose status is "sent". The optional ResultReceiver
 * gets only the result code, with no bundle.
 */
package in.fenlarex.app.utilities;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;
import android.util.Log;

import in.fenlarex.app.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes a new 4-digit verification code and asks the SMS gateway (setting sms_gateway_url) to
 * send it to the number: POST to=<mobile>&message=<text>, answered by 200 {"status":"sent"}.
 * The text holds "instafrsh" and the code as its first run of digits, which is what the
 * SMS auto-read looks for. The receiver gets FAILURE_RESULT (1) or SENT_RESULT.
 */
public class VerificationIntentService extends IntentService {

    public static final String RECEIVER = "in.fenlarex.app.utilities.VerificationIntentService.RECEIVER";
    public static final String MOBILE_NUMBER = "in.fenlarex.app.utilities.VerificationIntentService.MOBILE_NUMBER";
    public static final int SENT_RESULT = 0;
    public static final int FAILURE_RESULT = 1;

    public VerificationIntentService() {
        super("VerificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
        String mobileNumber = intent.getStringExtra(MOBILE_NUMBER);

        VerifyUser verifyUser = new VerifyUser(getApplicationContext());
        // The stored code is replaced first, so a code from an earlier request stops matching and
        // the read below returns the new one.
        verifyUser.setVerificationCode();
        String code = verifyUser.getVerificationCode();
        String message = "Your instafrsh verification code is " + code;

        int result = sendSms(mobileNumber, message) ? SENT_RESULT : FAILURE_RESULT;
        // The receiver is optional; without one, the code is still replaced and the SMS still
        // sent.
        if (receiver != null) {
            receiver.send(result, null);
        }
    }

    private boolean sendSms(String mobileNumber, String message) {
        HttpURLConnection connection = null;
        try {
            // Both values are URL-encoded so that spaces or '&' in the text can't split the form
            // fields.
            String body = "to=" + URLEncoder.encode(mobileNumber, "UTF-8")
                    + "&message=" + URLEncoder.encode(message, "UTF-8");
            byte[] bodyBytes = body.getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(getString(R.string.sms_gateway_url)).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The length must be the encoded byte count, not the character count, because it fixes
            // the Content-Length the body is streamed against.
            connection.setFixedLengthStreamingMode(bodyBytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bodyBytes);
            out.close();

            // Any status other than 200 counts as failure, and the body is then not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // The whole answer is buffered in 1KB chunks before it is parsed as JSON.
            while ((read = in.read(buffer)) != -1) {
                response.write(buffer, 0, read);
            }
            in.close();
            // optString gives "" for a missing status, so a JSON answer without "sent" fails; a
            // body that isn't JSON throws and is caught below.
            return "sent".equals(new JSONObject(response.toString("UTF-8")).optString("status"));
        } catch (IOException e) {
            Log.d("VerificationService", "SMS gateway not reached: " + e.getMessage());
            return false;
        } catch (JSONException e) {
            Log.d("VerificationService", "SMS gateway answer not understood: " + e.getMessage());
            return false;
        } finally {
            // This runs on every path, including early returns and caught exceptions. The
            // connection is still null only if encoding the body or opening the URL threw first.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
