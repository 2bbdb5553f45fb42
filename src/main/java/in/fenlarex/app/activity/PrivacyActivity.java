package in.fenlarex.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import in.fenlarex.app.R;

/**
 * Shows the privacy title in the action bar and the privacy text below it.
 */
public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_privacy_title);
        setContentView(R.layout.activity_privacy);
    }
}
