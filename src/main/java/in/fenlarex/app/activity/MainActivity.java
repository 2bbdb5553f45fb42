package in.fenlarex.app.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import in.fenlarex.app.R;
import in.fenlarex.app.fragments.VerifyNumberFragment;
import in.fenlarex.app.model.Config;
import in.fenlarex.app.utilities.VerifyUser;

/**
 * Home screen: the navigation drawer of BaseActivity over the home tiles.
 */
public class MainActivity extends BaseActivity {

    /**
     * Extra key that tells ProductListActivity which mode to open in ("navigation" or "search").
     */
    public static final String ACTION_MESSAGE = "in.fenlarex.app.activity.MainActivity.ACTION_MESSAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        onCreateDrawer(toolbar);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            VerifyUser verifyUser = new VerifyUser(this);
            if (Config.isSmsVerificationOn(this) && !verifyUser.isMobileVerified(verifyUser.getPendingMobile())) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container_body, new VerifyNumberFragment()).commit();
            } else {
                addHomeFragmentOnStart();
            }
        }
    }
}
