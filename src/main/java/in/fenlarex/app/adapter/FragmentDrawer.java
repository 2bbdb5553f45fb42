/*
 * Runs a navigation drawer whose rows come from a string-array resource. onCreateView inflates the
 * list, fills it and installs the tap handler. setUp, called afterwards by the hosting activity,
 * stores the drawer layout and the drawer's own view and attaches a toolbar toggle. A tap notifies
 * the optional listener and then closes the drawer, so setUp must have run before the first tap.
 */
package in.fenlarex.app.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import in.fenlarex.app.R;

/**
 * Navigation drawer listing R.array.nav_drawer_labels. A tapped row closes the drawer and is
 * reported to the listener with its position in that array.
 */
public class FragmentDrawer extends Fragment {

    /**
     * Assigned in onCreateView, so resetAdapter can only be called once the view exists.
     */
    private ListView drawerList;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * The drawer panel itself, looked up by the id given to setUp; it is the view closed after
     * each tap.
     */
    private View containerView;
    /**
     * Optional: with no listener set, a tap only closes the drawer.
     */
    private FragmentDrawerListener drawerListener;

    public FragmentDrawer() {

    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerList = (ListView) layout.findViewById(R.id.drawerList);
        resetAdapter();
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (drawerListener != null) {
                    drawerListener.onDrawerItemSelected(view, position);
                }
                // Relies on setUp having run, because mDrawerLayout and containerView are assigned
                // only there and are null before it.
                mDrawerLayout.closeDrawer(containerView);
            }
        });
        return layout;
    }

    /**
     * Builds the rows again from the labels, which drops any pressed or scrolled state.
     */
    public void resetAdapter() {
        String[] labels = getResources().getStringArray(R.array.nav_drawer_labels);
        drawerList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.nav_drawer_row, labels));
    }

    /**
     * Hooks the drawer to the toolbar's navigation button.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.screens_drawer_open, R.string.screens_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // syncState is deferred through the layout's message queue so that it runs after the
        // drawer has restored its open or closed state, keeping the toolbar icon in step with it.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }

    public interface FragmentDrawerListener {
        void onDrawerItemSelected(View view, int position);
    }
}
