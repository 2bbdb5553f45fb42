package in.fenlarex.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import in.fenlarex.app.R;

/**
 * The support phone (opens the dialer) and e-mail (opens an e-mail app), as in the help dialog.
 */
public class ContactUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_contact_us_title);
        setContentView(R.layout.activity_contact_us);

        View.OnClickListener callListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callToSupport();
            }
        };
        View.OnClickListener mailListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMailToSupport();
            }
        };
        findViewById(R.id.callButton).setOnClickListener(callListener);
        findViewById(R.id.callText).setOnClickListener(callListener);
        findViewById(R.id.mailButton).setOnClickListener(mailListener);
        findViewById(R.id.mailText).setOnClickListener(mailListener);
    }

    private void callToSupport() {
        String uri = "tel:" + getString(R.string.fenlarex_phone_no).trim();
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }

    private void sendMailToSupport() {
        String uriText = "mailto:" + getString(R.string.fenlarex_email_address) +
                "?subject=" + Uri.encode("Place order") + "&body=" + Uri.encode("Placing the order");
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse(uriText));
        startActivity(Intent.createChooser(sendIntent, "Send email"));
    }
}
