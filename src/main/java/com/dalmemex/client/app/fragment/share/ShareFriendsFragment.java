/*
 * Lists profiles from ProfileManager's may-know query, sorted by name, in a vertical RecyclerView,
 * with the logged-in user left out. Typing in the search view replaces the list with a search
 * across everyone. Clearing the query restores the sorted may-know list. Row toggles go straight
 * to the host activity, and the activity pushes selected chat IDs back through
 * setSelectedChatIdList. The profile manager comes from the base class's onAttach, which runs
 * before any of this.
 */
package com.dalmemex.client.app.fragment.share;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.widget.share.OnProfileItemToggleListener;
import com.dalmemex.client.widget.share.ShareFriendsAdapter;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ShareFriendsFragment extends BaseShareFragment implements OnProfileItemToggleListener{
    private final String tag = ShareFriendsFragment.class.getSimpleName();

    private ShareFriendsAdapter adapter;
    private MenuItem searchMenuItem;
    /**
     * This list lives with the fragment instance, not the view, so it survives view recreation and
     * is reused by the search listener when the query is cleared.
     */
    private ArrayList<String> excludeUserNames = new ArrayList<>();
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ShareFriendsAdapter();
        adapter.setOnItemClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        // The contains check keeps the current username from being added again each time the view
        // is recreated.
        if(!excludeUserNames.contains(MainApplication.getInstance().getConfig().username)){
            excludeUserNames.add(MainApplication.getInstance().getConfig().username);
        }
        // Example: with excludeUserNames holding only the logged-in name, that user never appears
        // in the list even if the manager would return them.
        List<ProfileItem> profileList = mProfileManager.getMayKnowUser(getContext(), excludeUserNames);
        ProfilesUtils.sortProfileByName(profileList);
        adapter.setDisplayObjects(profileList);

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
        // The existing adapter data is only rebound, not queried again, and nothing happens when
        // refreshed is false.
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

        // update the displayed profiles as the query text changes
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(tag, "onQueryTextChange() = ", newText);

                List<ProfileItem> profiles;
                // For example, "an" searches everyone, and those results are neither sorted nor
                // filtered by excludeUserNames. An empty string brings back the may-know list,
                // sorted by name.
                if(!TextUtils.isEmpty(newText)){
                    profiles = mProfileManager.getSearchEveryoneResult(getContext(), newText);
                } else {
                    profiles = mProfileManager.getMayKnowUser(getContext(), excludeUserNames);
                    ProfilesUtils.sortProfileByName(profiles);
                }
                adapter.setDisplayObjects(profiles);
                // Returning true marks the change as handled by this listener.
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
