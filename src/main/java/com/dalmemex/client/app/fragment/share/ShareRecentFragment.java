/*
 * Shows recent chats with a message preview in a vertical RecyclerView, using a cursor from
 * ChatsUtils and an adapter that also gets the ProfileManager. Unlike the friends tab, search does
 * not query again: each query change goes to the adapter's Filter. Row toggles go straight to the
 * host activity, which pushes selected chat IDs back through setSelectedChatIdList. The profile
 * manager comes from the base class's onAttach, which runs before onViewCreated.
 */
package com.dalmemex.client.app.fragment.share;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.dalmemex.R;
import com.dalmemex.client.widget.share.OnProfileItemToggleListener;
import com.dalmemex.client.widget.share.ShareRecentAdapter;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.util.Log;

import java.util.List;

public class ShareRecentFragment extends BaseShareFragment implements OnProfileItemToggleListener{
    private final String tag = ShareRecentFragment.class.getSimpleName();
    private ShareRecentAdapter adapter;
    private MenuItem searchMenuItem;



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cursor is queried once per view creation, so each recreated view gets a new cursor
        // and a new adapter.
        Cursor chatsWithMessage = ChatsUtils.getChatsWithPreview(getContext());
        // mProfileManager is already set here because the base class assigns it in onAttach.
        adapter = new ShareRecentAdapter(chatsWithMessage, mProfileManager);
        adapter.setOnItemClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int requestAction) {

    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int requestAction) {

    }

    @Override
    public void onRefreshUI(boolean refreshed){
        // Only the current cursor data is rebound, and nothing happens when refreshed is false.
        if(refreshed){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void handleMessage(Message msg) {

    }

    @Override
    public void onContactListRefreshed() {

    }

    @Override
    public void onProfileItemToggle(int index, boolean checked, String Id, int displayType) {
        ((OnProfileItemToggleListener) getActivity()).onProfileItemToggle(index, checked, Id, displayType);
    }

    @Override
    public void setSelectedChatIdList(List<String> list){
        adapter.setSelectedChatIdList(list);
    }

    @Override
    protected void setupSearchView(Menu menu) {

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // The search_view item is expected in R.menu.share, which the base class inflates just
        // before calling this method.
        searchMenuItem = menu.findItem(R.id.search_view);
        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_friend_hint));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // This fetches the SearchView's inner text field from appcompat so its keyboard options
        // and colours can be styled directly.
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);

        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from switching to a full-screen edit box, for
        // example in landscape.
        searchAutoComplete.setImeOptions( EditorInfo.IME_FLAG_NO_EXTRACT_UI );
        searchAutoComplete.setHintTextColor(ContextCompat.getColor(getContext(), R.color.half_transparent_white));
        searchAutoComplete.setTextColor(Color.WHITE);

        ((ImageView)searchView.findViewById(R.id.search_mag_icon)).setImageResource(R.drawable.ic_action_search);

        // filter the recent chats as the query text changes
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(tag, "onQueryTextChange() = ", newText);
                // Android's Filter does its filtering off the UI thread and publishes results back
                // on it, so the list updates after this returns. Empty text is passed through as
                // well.
                adapter.getFilter().filter(newText);
                return true;
            }
        });


        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean queryTextFocused) {
                // queryTextFocused is not checked, so gaining or losing focus both collapse the
                // expanded item, as long as the view has the search_view id.
                if (v.getId() == R.id.search_view &&searchMenuItem.isActionViewExpanded() ) {
                    searchMenuItem.collapseActionView();
                }
            }
        });
    }
}
