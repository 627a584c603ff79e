/*
 * An abstract tab fragment that builds a share screen. It inflates a layout holding a
 * RecyclerView, turns off the list's change animations, and replaces the options menu with the
 * share menu, whose search view each subclass configures. On attach it creates a MyHandler bound
 * to itself and registers with the application's ProfileManager. It unregisters from the
 * ProfileManager on detach. Subclasses supply the adapter and receive the selected chat IDs.
 */
package com.dalmemex.client.app.fragment.share;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.fragment.tab.BaseTabFragment;
import com.dalmemex.client.controller.ProfileManager;

import java.util.List;

public abstract class BaseShareFragment extends BaseTabFragment implements MyHandler.Callback, ProfileManager.Callback {
    /**
     * Set in onAttach, so subclasses can use it from onCreate and onViewCreated onward.
     */
    protected ProfileManager mProfileManager;
    protected RecyclerView mRecyclerView;
    protected MyHandler mHandler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_share, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        // Turning off change animations makes a changed row redraw in place instead of
        // cross-fading between old and new content.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only the share menu is shown.
        menu.clear();
        inflater.inflate(R.menu.share, menu);
        // This must run after inflation, because subclasses look up the search item in the freshly
        // inflated menu.
        setupSearchView(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected abstract void setupSearchView(Menu menu);


    @Override
    public void onAttach(Context context) {
        mHandler = new MyHandler(this);
        mProfileManager = ((MainApplication)getActivity().getApplication()).getProfileManager();
        // The registration is paired with unregisterCallback in onDetach, so the manager stops
        // calling this fragment once it leaves its activity.
        mProfileManager.registerCallback(this);
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mProfileManager.unregisterCallback(this);
    }

    /**
     * Subclasses pass the list to their adapter so it can mark which rows are selected.
     */
    public abstract void setSelectedChatIdList (List<String> list);
}
