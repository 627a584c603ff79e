/*
 * Builds one vertical list out of three sections: a horizontal strip of explore users, a
 * horizontal strip of featured channels, and a two-column category grid with a full-width header.
 * initRecyclerView builds each section once as a detached view. A section is handed to the outer
 * ChannelsExploreAdapter only when onRefreshUI(true) queues message 1001 and that section's cached
 * list is non-null. A tap on a user or a channel goes through openChatForUser, which opens a
 * screen from the local profile or, if there is none, requests the profile and finishes in
 * handleMessage case 1000. A tap on a category opens a per-category activity.
 */
package com.dalmemex.client.app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.FeaturedChannelsAllActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.fragment.tab.BaseTabFragment;
import com.dalmemex.client.app.info.ContactInfoActivity;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.controller.RecommendationManger;
import com.dalmemex.client.model.utils.ResponseParser;
import com.dalmemex.client.widget.ChannelsCategoryAdapter;
import com.dalmemex.client.widget.ChannelsExploreAdapter;
import com.dalmemex.client.widget.ExploreUserAdapter;
import com.dalmemex.client.widget.FeaturedChannelsAdapter;
import com.dalmemex.client.widget.GridDividerItemDecoration;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.edge.request.GetUsersProfileRequest;
import com.dalmemex.edge.response.ChannelsCategoryData;
import com.dalmemex.edge.response.RecommendedFriendsData;
import com.dalmemex.edge.response.UserProfileResponse;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;
import com.dalmemex.util.statics.StaticTracker;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ChannelsExploreFragment extends BaseTabFragment implements View.OnClickListener, MyHandler.Callback,
        ChannelsCategoryAdapter.OnCategoryListener, ExploreUserAdapter.OnExploreListener, FeaturedChannelsAdapter.OnFeaturedChannelsListener {
    private RecyclerView exploreUsersRecyclerView, channelsRecyclerView, categoryRecyclerView;
    private RecyclerView featuredChannelsRecyclerView;
    private LinearLayoutManager featuredChannelsLayoutManager, exploreUsersLayoutManager;
    private GridLayoutManager categoryLayoutManager;
    private LinearLayoutManager channelsLayoutManager;
    private ExploreUserAdapter exploreUserAdapter;
    private ProfileManager profileManager;
    private ChannelsCategoryAdapter channelsCategoryAdapter;
    private ChannelsExploreAdapter channelsExploreAdapter;
    private FeaturedChannelsAdapter featuredChannelsAdapter;
    /**
     * Holds the last value passed to onRefreshUI; only a true value triggers a redraw from the
     * cache.
     */
    private boolean isRefreshing;

    /**
     * Section roots are inflated without a parent and stay off screen until
     * applyCachedRecommendations passes them to channelsExploreAdapter.
     */
    private View exploreView, featuredChannelsView, categoryGridView;
    /**
     * Receives message 1000, the result of a profile request, and message 1001, which applies the
     * cached recommendations; both are dispatched to handleMessage.
     */
    private MyHandler handler = new MyHandler(this);
    /**
     * Created only when a profile has to be fetched, and dismissed in handleMessage case 1000 or
     * in onDestroy.
     */
    private ProgressDialog progressDialog;
    private final String logTag = this.getClass().getSimpleName();

    // Lifecycle events
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires an attached activity; the manager supplies both the recommendation cache and
        // the local profile lookups.
        profileManager = ((MainApplication) getActivity().getApplication()).getProfileManager();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is not called, and the shared search field would
        // not be configured for this tab.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_channels_explore, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before onResume, because onResume dereferences featuredChannelsAdapter, which
        // is created here.
        initRecyclerView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the featured channel strip each time the tab resumes.
        featuredChannelsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // A dialog still waiting for a profile reply is closed so it does not outlive the
        // fragment.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listeners and detaching the adapters drops the section views' references to
        // this fragment; each step is null-guarded so a repeated detach is harmless.
        if (exploreUserAdapter != null) {
            exploreUserAdapter.setOnExploreListener(null);
            exploreUserAdapter = null;
        }
        if (exploreUsersRecyclerView != null) {
            exploreUsersRecyclerView.setAdapter(null);
            exploreUsersRecyclerView = null;
        }
        if (featuredChannelsAdapter != null) {
            featuredChannelsAdapter.setOnFeaturedChannelsListener(null);
            featuredChannelsAdapter = null;
        }
        if (featuredChannelsRecyclerView != null) {
            featuredChannelsRecyclerView.setAdapter(null);
            featuredChannelsRecyclerView = null;
        }
        if (channelsCategoryAdapter != null) {
            channelsCategoryAdapter.setOnCategoryListener(null);
            channelsCategoryAdapter = null;
        }
        if (categoryRecyclerView != null) {
            categoryRecyclerView.setAdapter(null);
            categoryRecyclerView = null;
        }
    }

    // Function for BaseTabFragment
    @Override
    public void onRequestPermissionGranted(int requestCode, int requestAction) {
    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int requestAction) {
    }

    @Override
    public void onRefreshUI(boolean isRefresh) {
        this.isRefreshing = isRefresh;
        if (this.isRefreshing) {
            // Queues message 1001 rather than applying the cache inline; handleMessage then calls
            // applyCachedRecommendations.
            handler.sendEmptyMessage(1001);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search field is a view in the activity, not a menu item, so it is configured
        // directly after the old items are cleared.
        menu.clear();
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT,
                Toolbar.LayoutParams.WRAP_CONTENT);
        // Margins are 8dp at the start and 16dp at the end, converted to pixels for the current
        // screen density.
        params.setMargins(ViewUtils.dpToPx(getContext(), 8), 0, ViewUtils.dpToPx(getContext(), 16), 0);
        EditText searchText = (EditText) getActivity().findViewById(R.id.tab_search);
        searchText.setLayoutParams(params);
        searchText.setHint(R.string.search_everyone_hint);
        searchText.setVisibility(View.VISIBLE);
        searchText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the tab search field is handled; any other id is ignored.
        switch (v.getId()) {
            case R.id.tab_search:
                NavigationUtils.startSearchPage(getActivity());
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Case 1000 carries the reply to the request sent in openChatForUser, and case 1001 is the
        // refresh signal from onRefreshUI.
        switch (msg.what) {
            case 1000:
                Bundle dataBundle = msg.getData();
                // The Params object given to the request comes back in msg.obj and carries the
                // openChatRoomSource that is forwarded to the chat screen.
                GetUsersProfileRequest.Params params = (GetUsersProfileRequest.Params) msg.obj;
                // The dialog is dismissed before success is checked, so it also closes when the
                // request fails.
                DialogHelper.tryDismissDialog(progressDialog);
                // When "is_scs" is false, nothing is opened beyond dismissing the dialog.
                boolean isScs = dataBundle.getBoolean("is_scs");
                if (isScs) {
                    String body = dataBundle.getString("body");
                    Map<String, UserProfileResponse> userProfileResponseMap = null;
                    // An empty body leaves the map null, so no screen opens.
                    if (!TextUtils.isEmpty(body)) {
                        userProfileResponseMap = ResponseParser.parseUsersProfileResponse(body);
                    }
                    if (userProfileResponseMap != null) {
                        // Only one uid is requested, but each entry in the returned map is
                        // processed, and each usable entry opens a screen.
                        for (String key : userProfileResponseMap.keySet()) {
                            UserProfileResponse profileResponse = userProfileResponseMap.get(key);

                            String chatId = null;
                            String host = null;

                            // An entry without chat data, or with an empty chat id or host, is
                            // skipped.
                            if (profileResponse.getChat() != null) {
                                chatId = profileResponse.getChat().getId();
                                host = profileResponse.getChat().getHost();
                            }

                            if (TextUtils.isEmpty(chatId)) {
                                continue;
                            }
                            if (TextUtils.isEmpty(host)) {
                                continue;
                            }

                            // Type 0 opens a normal chat; a special user gets type 3, matching the
                            // broadcast-user branch in openChatForUser.
                            int type = 0;
                            final boolean isSpecialUser = profileResponse.isSpecialUser();
                            if (isSpecialUser) {
                                type = 3;
                            }

                            if (type == 3) {
                                // The profile is stored in the local database first, then the
                                // contact page opens with the chat id as its jid.
                                ProfilesUtils.saveContactToDB(getContext(), profileResponse);
                                openContactInfo(type, chatId);
                            } else {
                                // A regular user goes straight to a chat, tagged with the source
                                // taken from the request params.
                                NavigationUtils.startChatActivity(getActivity(), chatId, host, type, params.openChatRoomSource);
                            }
                        }
                    }
                }
                break;
            case 1001:
                // Fills the sections from the recommendation cache; no network request is made
                // here.
                applyCachedRecommendations();
                break;
            default:
        }
    }

    @Override
    public void onExploreItemClick(int position, String uid) {
        // "explore_local" is recorded as the source of the chat being opened.
        openChatForUser(uid, "explore_local");
    }

    @Override
    public void onChannelItemClick(int position, String uid) {
        // The same path as explore users, tagged "featured_channel".
        openChatForUser(uid, "featured_channel");
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onHeaderClick() {

    }

    @Override
    public void onCategoryClick(int position, ChannelsCategoryData channelsCategoryData, int color) {
        Log.d(logTag, "category oncategroyclick"+position+channelsCategoryData.getCategoryName());
        // Records the tap with the category id and name before navigating.
        StaticTracker.trackClickCategory(getContext(),channelsCategoryData.getCategory_id(),channelsCategoryData.getCategoryName());
        Intent intent = new Intent(getContext(), FeaturedChannelsAllActivity.class);
        // These keys are string literals, so the receiving activity has to read them with exactly
        // the same spelling.
        intent.putExtra("KEY_CATEGORY_ID", channelsCategoryData.getCategory_id());
        intent.putExtra("KEY_CATEGORY_NAME", channelsCategoryData.getCategoryName());
        intent.putExtra("KEY_CATEGORY_ICON", channelsCategoryData.getIconURL());
        intent.putExtra("KEY_CATEGORY_BACKGORUND", channelsCategoryData.getImageURL());
        // The color comes from the adapter's callback, not from the category data.
        intent.putExtra("KEY_CATEGORY_BACKGORUND_COLOR", color);
        startActivity(intent);
    }

    // Logic functions
    private void initRecyclerView(View view) {
        channelsRecyclerView = (RecyclerView) view.findViewById(R.id.channels_explore_view);

        // The outer list scrolls vertically and holds the section views as its rows.
        channelsLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        channelsRecyclerView.setLayoutManager(channelsLayoutManager);

        // Setup each section 直接调用
        setupExploreSection();
        // Sections are created before the outer adapter, but none of them is shown until
        // applyCachedRecommendations attaches it.
        setupFeaturedChannelsSection();
        setupCategorySection();

        // The outer adapter starts with no section views.
        channelsExploreAdapter = new ChannelsExploreAdapter();
        channelsRecyclerView.setAdapter(channelsExploreAdapter);

        // Disable item change animation
        RecyclerView.ItemAnimator animator = channelsRecyclerView.getItemAnimator();
        // Turning off change animations makes rows rebind in place, without a cross-fade, when
        // they are notified as changed.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
    }

    private void setupExploreSection() {
        // Inflated with a null parent; the view becomes a row of the outer list once
        // channelsExploreAdapter receives it.
        exploreView = LayoutInflater.from(getContext()).inflate(R.layout.recycler_view_explore, null);
        exploreUsersRecyclerView = (RecyclerView) exploreView.findViewById(R.id.rv_explore);
        exploreUsersLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        exploreUsersRecyclerView.setLayoutManager(exploreUsersLayoutManager);
        exploreUserAdapter = new ExploreUserAdapter(getActivity());
        exploreUsersRecyclerView.setAdapter(exploreUserAdapter);
        // From here, taps on explore users call onExploreItemClick on this fragment.
        exploreUserAdapter.setOnExploreListener(this);
    }

    private void setupFeaturedChannelsSection() {
        featuredChannelsView = LayoutInflater.from(getContext()).inflate(R.layout.recycler_view_featured_channels, null);
        featuredChannelsRecyclerView = (RecyclerView) featuredChannelsView.findViewById(R.id.channels_view);
        featuredChannelsLayoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL, false);
        featuredChannelsRecyclerView.setLayoutManager(featuredChannelsLayoutManager);
        featuredChannelsAdapter = new FeaturedChannelsAdapter();
        featuredChannelsRecyclerView.setAdapter(featuredChannelsAdapter);
        // From here, taps on featured channels call onChannelItemClick.
        featuredChannelsAdapter.setOnFeaturedChannelsListener(this);
    }

    private void setupCategorySection() {
        categoryGridView = LayoutInflater.from(getContext()).inflate(R.layout.activity_category_grid, null);
        categoryRecyclerView = (RecyclerView) categoryGridView.findViewById(R.id.category_grid_view);
        // The same span count of 2 is shared by the layout manager, the divider decoration and the
        // header span lookup.
        final int spanCount = 2;
        categoryLayoutManager = new GridLayoutManager(getContext(), spanCount);
        categoryRecyclerView.setLayoutManager(categoryLayoutManager);

        channelsCategoryAdapter = new ChannelsCategoryAdapter(getContext(), categoryRecyclerView);
        // Both dividers use the same drawable resource but are fetched as two separate objects.
        Drawable verticalDivider = ContextCompat.getDrawable(getContext(), R.drawable.background_divider);
        Drawable horizontalDivider = ContextCompat.getDrawable(getContext(), R.drawable.background_divider);
        // The header sits at position 0, so the grid's cells start at 1.
        final int startIndex = 1;
        categoryRecyclerView.addItemDecoration(
                new GridDividerItemDecoration(verticalDivider, horizontalDivider, spanCount, startIndex));

        // Setup header
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.item_category_grid_header, categoryRecyclerView, false);
        // The header is set before the adapter is attached, so it is in place at position 0 on the
        // first layout.
        channelsCategoryAdapter.setHeaderView(headerView);

        categoryRecyclerView.setAdapter(channelsCategoryAdapter);

        // Make header take up the whole row
        categoryLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The header spans the full row and every other cell spans 1; for example,
                // position 0 takes both columns, positions 1 and 2 share the next row, and 3 and 4
                // share the row after.
                return channelsCategoryAdapter.isHeader(position) ? categoryLayoutManager.getSpanCount() : 1;
            }
        });

        // From here, grid taps call onCategoryClick.
        channelsCategoryAdapter.setOnCategoryListener(this);
    }

    private void applyCachedRecommendations() {
        // Reads all three lists from the cache only; each section is handled independently below.
        RecommendationManger recommendationManger = profileManager.getRecommendationManger();
        List<RecommendedFriendsData> channelsDataList = recommendationManger.getCachedChannels();
        List<RecommendedFriendsData> exploreDataList = recommendationManger.getCachedExploreUsers();
        List<ChannelsCategoryData> categoryDataList = recommendationManger.getCachedChannelCategories();
        // A null list leaves its section out of the outer list; an empty but non-null list still
        // attaches the section.
        if (exploreDataList != null) {
            exploreUserAdapter.setDisplayObject(exploreDataList);
            // The prefetch count equals the list size, so with 8 users all 8 are laid out ahead
            // when the nested strip first scrolls into view.
            exploreUsersLayoutManager.setInitialPrefetchItemCount(exploreDataList.size());
            channelsExploreAdapter.setExploreView(exploreView);
        }

        if (channelsDataList != null) {
            featuredChannelsAdapter.setChannelData(channelsDataList);
            featuredChannelsLayoutManager.setInitialPrefetchItemCount(channelsDataList.size());
            channelsExploreAdapter.setFeaturedChannelView(featuredChannelsView);
        }

        if (categoryDataList != null) {
            channelsCategoryAdapter.setCategories(categoryDataList);
            // The count covers the categories only; the header is not included.
            categoryLayoutManager.setInitialPrefetchItemCount(categoryDataList.size());
            channelsExploreAdapter.setChannelCategoriesView(categoryGridView);
        }
    }

    private void openChatForUser(String uid, String openChatRoomSource) {
        // Looks up the local profile by user id before deciding whether a network round trip is
        // needed.
        ProfileItem profileItem = profileManager.getProfile(uid, ProfileItem.UserIdType.userId);
        int type = 0;
        // A missing or empty profile record is fetched from the server; otherwise the cached chat
        // id and host are used directly.
        if (profileItem == null || profileItem.isEmptyRecord()) {
            // No profile, request from edge
            if (Network.isConnected(getContext())) {
                // Show dialog for opening chat room
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.dialog_open_chat_room));
                // Back cannot close the dialog, so it stays until handleMessage 1000 or onDestroy
                // dismisses it.
                progressDialog.setCancelable(false);
                progressDialog.show();
                // The request takes a list, so the single uid is wrapped in a one-element list.
                List<String> uids = Arrays.asList(new String[]{uid});
                // The reply arrives on the handler as message 1000, with these Params in msg.obj.
                GetUsersProfileRequest request = new GetUsersProfileRequest(handler, 1000,
                        uids, GetUsersProfileRequest.LookUpMethod.userId,
                        new GetUsersProfileRequest.Params(openChatRoomSource));
                // Callback to handleMessage 1000
                request.sendRequest();
            } else {
                // When offline, only a short toast is shown; there is no retry and no dialog.
                Toast.makeText(getContext(), R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
            }

        } else {
            // A broadcast user is given type 3 and goes to the contact page instead of a chat.
            final boolean isBroadcastUser = profileItem.isBroadcastUser();
            if (isBroadcastUser) {
                type = 3;
            }
            if (type == 3) {
                // The profile's chat id is passed as the contact page's jid.
                openContactInfo(type, profileItem.chatId);
            } else {
                // Open chat activity
                NavigationUtils.startChatActivity(getActivity(), profileItem.chatId, profileItem.host, type, openChatRoomSource);
            }
        }
    }

    private void openContactInfo(int type, String jid) {
        Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
        // REORDER_TO_FRONT brings an existing ContactInfoActivity forward rather than stacking a
        // new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("type", type);
        intent.putExtra("jid", jid);
        // Tells the contact page to requery its data on open.
        intent.putExtra("requery", true);
        startActivity(intent);
    }

}
