/*
 * Home screen of five tappable tiles, each launching an activity. The upload list, chat and
 * reorder tiles start their screens directly. The browse and search tiles both start the product
 * list, telling the two apart by an ACTION_MESSAGE extra of "navigation" or "search". onCreateView
 * inflates fragment_home, looks up each tile by id and attaches its click listener; the tile
 * fields are assigned but not read elsewhere. The onCreate, onAttach and onDetach overrides only
 * call through to the superclass.
 */
package in.fenlarex.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.activity.MainActivity;
import in.fenlarex.app.activity.ProductListActivity;
import in.fenlarex.app.activity.ReorderActivity;
import in.fenlarex.app.activity.UploadListActivity;
import in.instafresh.app.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class HomeFragment extends Fragment {
    private RelativeLayout shopListView;
    private RelativeLayout chatView;
    private RelativeLayout browseView;
    private RelativeLayout reorderView;
    private RelativeLayout searchView;

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * stay and take no arguments.
     */
    public HomeFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Each tile is looked up by id and cast to RelativeLayout; if the layout lacks that id,
        // findViewById returns null and the setOnClickListener call that follows throws.
        shopListView = (RelativeLayout) rootView.findViewById(R.id.shopListViewRL);
        shopListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // HomeFragment.this is needed inside the anonymous listener, where a bare this
                // would mean the listener.
                Intent shopListIntent = new Intent(HomeFragment.this.getActivity(), UploadListActivity.class);
                startActivity(shopListIntent);
            }
        });

        chatView = (RelativeLayout) rootView.findViewById(R.id.chatViewRL);
        chatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent chatIntent = new Intent(HomeFragment.this.getActivity(), FireBaseChatActivity.class);
                startActivity(chatIntent);
            }
        });

        browseView = (RelativeLayout) rootView.findViewById(R.id.browseViewRL);
        browseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browseProductIntent = new Intent(HomeFragment.this.getActivity(), ProductListActivity.class);
                // Same target activity as the search tile; only this extra value, "navigation",
                // differs.
                browseProductIntent.putExtra(MainActivity.ACTION_MESSAGE, "navigation");
                startActivity(browseProductIntent);
            }
        });

        reorderView = (RelativeLayout) rootView.findViewById(R.id.reorderViewRL);
        reorderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent reorderIntent = new Intent(HomeFragment.this.getActivity(), ReorderActivity.class);
                startActivity(reorderIntent);
            }
        });

        searchView = (RelativeLayout) rootView.findViewById(R.id.searchViewRL);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeFragment.this.getActivity(), ProductListActivity.class);
                // "search" is the value that sets this launch apart from the browse tile's
                // "navigation".
                intent.putExtra(MainActivity.ACTION_MESSAGE, "search");
                startActivity(intent);
            }
        });

        return rootView;
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }



    @Override
    public void onDetach() {
        super.onDetach();
    }

}
