/*
 * Hosts only the help dialog and finishes as soon as a fragment detaches from this activity's
 * fragment manager, which here means the dialog was closed.
 */
package in.fenlarex.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import in.fenlarex.app.R;
import in.fenlarex.app.fragments.HelpDialogFragment;

/**
 * Shows the "Contact us" dialog (support phone and e-mail) and goes when the dialog is closed.
 */
public class ContactUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.screens_contact_us_title);

        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(FragmentManager fragmentManager, Fragment fragment) {
                // During a rotation the dialog is detached and rebuilt, so finishing then would
                // close the screen in the middle of the restore.
                if (!isChangingConfigurations()) {
                    finish();
                }
            }
        }, false);
        // After recreation the fragment manager restores the dialog itself, so showing it again
        // would stack a second one.
        if (savedInstanceState == null) {
            new HelpDialogFragment().show(getSupportFragmentManager(), "help");
        }
    }
}
