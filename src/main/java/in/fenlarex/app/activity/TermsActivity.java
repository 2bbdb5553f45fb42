package in.fenlarex.app.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import in.fenlarex.app.R;

/**
 * Shows the terms title in the action bar and the terms text below it.
 */
public class TermsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_terms_title);
        setContentView(R.layout.activity_terms);
    }
}
