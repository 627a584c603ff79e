/*
 * Shows a fixed menu of entries: forums, games, and news for India. Tapping an entry opens the
 * matching screen. onCreateView chooses indiaList or defaultList by CountryUtils.isIndia, then
 * gives the chosen array to MoreListAdapter with this fragment as click listener. onResume and
 * onPageSelected only ask the adapter to redraw and do not rebuild the list, so the country is
 * read again only when the view is created again.
 */
package com.dalmemex.client.app.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.base.fragment.tab.BaseTabFragment;
import com.dalmemex.client.forums.ForumsMainPage;
import com.dalmemex.client.widget.MoreListAdapter;
import com.dalmemex.client.widget.callback.DalmemexRecyclerViewInterFace;
import com.dalmemex.service.news.NewFeedMain;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.MoreList;

public class MoreListFragment extends BaseTabFragment implements DalmemexRecyclerViewInterFace.OnItemClickListener {

    private RecyclerView recyclerView;
    private MoreListAdapter adapter;

    private boolean isIndia;
    @SuppressWarnings("unused")
    private final String tag = "MoreListFragment";

    // For India users
    private final MoreList[] indiaList = new MoreList[] {
        new MoreList(1, R.drawable.ic_more_forums, MainApplication.getInstance().getString(R.string.more_list_forums)),
        new MoreList(3, R.drawable.ic_more_games, MainApplication.getInstance().getString(R.string.more_list_games)),
        new MoreList(2, R.drawable.ic_more_news, MainApplication.getInstance().getString(R.string.more_list_news))
    };

    // For Non-India users
    private final MoreList[] defaultList = new MoreList[] {
        new MoreList(1, R.drawable.ic_more_forums, MainApplication.getInstance().getString(R.string.more_list_forums)),
        new MoreList(3, R.drawable.ic_more_games, MainApplication.getInstance().getString(R.string.more_list_games))
    };

    /**
     * Points at indiaList or defaultList and is set in onCreateView. Both arrays are built for
     * each instance when it is constructed, with labels read through
     * MainApplication.getInstance(), so the application instance must exist before this fragment
     * is created.
     */
    private MoreList[] currentList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the title that newInstance stores under "TITLE" and asks for an options menu.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (null != bundle) {
            mTitle = bundle.getString("TITLE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more_list, container, false);

        this.isIndia = CountryUtils.isIndia(MainApplication.getInstance());
        this.currentList = this.isIndia ? indiaList : defaultList;

        this.recyclerView = (RecyclerView) view.findViewById(R.id.more_list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        this.adapter = new MoreListAdapter(this.currentList);
        this.adapter.setOnItemClickListener(this);
        this.recyclerView.setAdapter(this.adapter);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        setTitle(getString(R.string.more_list_title));
        setTitle(mTitle);
        // The menu is cleared and nothing is inflated, so this tab shows no items of its own
        // beyond what super adds.
        menu.clear();
        final ActionBar actionBar = getActionBarActivity().getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public static Fragment newInstance(final String title) {
        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title);
        MoreListFragment fragment = new MoreListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onItemClick(View view, int position) {
        // The switch goes by row position, not by the number given as the first argument of each
        // MoreList. With indiaList, 0 is forums, 1 is games and 2 is news. defaultList holds only
        // two entries, forums and games.
        switch (position) {
            case 0:
                startActivity(new Intent(getActivity().getApplicationContext(), ForumsMainPage.class));
                break;
            case 1:
                startActivity(new Intent(getActivity().getApplicationContext(), GameCenterFragment.class));
                break;
            case 2:
                startActivity(new Intent(getActivity().getApplicationContext(), NewFeedMain.class));
                break;
            default:
                break;

        }
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int requestAction) {
    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int requestAction) {
    }

    @Override
    public void onRefreshUI(boolean refresh) {
    }

    public void onPageSelected() {
        // Relies on onCreateView having run, because adapter is assigned there.
        this.adapter.notifyDataSetChanged();
    }

}
