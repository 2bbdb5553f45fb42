/*
 * Shows the About Us screen with a custom action bar whose back button leaves the screen, and two
 * rows that open the privacy and terms screens. Entry and exit use slide animations, and each
 * resume runs the shared date-change check.
 */
package in.fenlarex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import in.fenlarex.app.R;
import in.fenlarex.app.helper.DateChangeHelper;

public class AboutUsActivity extends AppCompatActivity {

    private LinearLayout privacyLayout, termsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
        overridePendingTransition(R.anim.slide_from_right,
                R.anim.slide_to_left);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.aboutus_actionbar);
        ImageView iv = (ImageView) findViewById(R.id.backButton);
        iv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This transition is requested before onBackPressed, which requests the same slide
                // again after finishing.
                overridePendingTransition(R.anim.slide_from_left,
                        R.anim.slide_to_right);
                onBackPressed();
            }
        });
        setContentView(R.layout.activity_about_us);
        privacyLayout = (LinearLayout) findViewById(R.id.privacyLayout);
        termsLayout = (LinearLayout) findViewById(R.id.termsLayout);

        // Each row starts its screen on top of this one, which stays in the back stack.
        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent privacyIntent = new Intent(AboutUsActivity.this, PrivacyActivity.class);
                startActivity(privacyIntent);
            }
        });

        termsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent termsIntent = new Intent(AboutUsActivity.this, TermsActivity.class);
                startActivity(termsIntent);
            }
        });

    }


    /**
     * Returns true without inflating any menu, so no items appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initialize();
        // Runs on every resume, including the first one right after onCreate.
        DateChangeHelper.checkDateChange(AboutUsActivity.this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed so that the exit slides the opposite way from the
        // entry animation set in onCreate.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);

    }

    private void initialize() {
    }

}
