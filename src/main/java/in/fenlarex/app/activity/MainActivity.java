package in.fenlarex.app.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import in.fenlarex.app.R;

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
        // A recreated activity gets its HomeFragment back from the fragment manager.
        if (savedInstanceState == null) {
            addHomeFragmentOnStart();
        }
    }
}
