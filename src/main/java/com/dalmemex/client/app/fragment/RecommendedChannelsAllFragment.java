/*
 * Shows recommended channels in a paged list and lets the user follow or unfollow them or open
 * their contact page. onViewCreated shows a blocking dialog and asks the recommendation manager
 * for the first page with reply code 101. Replies come back through messageHandler into
 * handleMessage, which filters the entries, fills the shared channels list the adapter draws,
 * caches that list and stores the next cursor. When the adapter asks for more through onLoadMore,
 * a null row is appended and the next page is requested with the same code, so handleMessage must
 * strip that row. Row taps open the contact page directly from a local profile, or after a profile
 * lookup that is answered as code 102.
 */
package com.dalmemex.client.app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.fragment.tab.BaseTabFragment;
import com.dalmemex.client.app.info.ContactInfoActivity;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.model.utils.ResponseParser;
import com.dalmemex.client.widget.RecommendedChannelsAllAdapter;
import com.dalmemex.edge.request.GetUsersProfileRequest;
import com.dalmemex.edge.request.contact.AddMayKnowListRequest;
import com.dalmemex.edge.response.NextResponse;
import com.dalmemex.edge.response.RecommendedFriendsData;
import com.dalmemex.edge.response.RecommendedFriendsRespond;
import com.dalmemex.edge.response.UserProfileResponse;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.Network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Fragment that lists all recommended channels so the user can follow them.
 *
 */
@Deprecated
public class RecommendedChannelsAllFragment extends
    BaseTabFragment implements MyHandler.Callback,
    RecommendedChannelsAllAdapter.OnItemClickListener,
    RecommendedChannelsAllAdapter.OnLoadMoreListener {

    private final String logTag = getClass().getSimpleName();

    private ProfileManager profileManager;
    /**
     * Created in onAttach with this fragment as its callback. Every request here passes it
     * together with a reply code, 101 for pages and 102 for profile lookups, so that the results
     * land in handleMessage.
     */
    private Handler messageHandler;
    /**
     * Holds whichever blocking dialog was shown last: either the first-page load or a profile
     * lookup. handleMessage and onDestroy dismiss it.
     */
    private ProgressDialog progressDialog;

    private RecyclerView recyclerView;
    private RecommendedChannelsAllAdapter adapter;
    /**
     * Checked for null before each use; it is only made visible when a page comes back empty or
     * the request fails.
     */
    private ViewGroup emptyView;

    /**
     * Shared with the adapter as its data source. Entries are real channels, except for one
     * trailing null while a next page is loading. handleMessage may replace this reference on the
     * first page, so the adapter is handed the new list at that point.
     */
    private List<RecommendedFriendsData> channels = new ArrayList<>();
    /**
     * Paging cursor from the last non-empty reply, read by onLoadMore. It stays unchanged on
     * failures, so a later load-more asks for the same page again.
     */
    private NextResponse nextPage;

    @Override
    public void onAttach(Context context) {
        // The manager and the handler are set up before super.onAttach; onViewCreated and every
        // click path use both.
        MainApplication application =
            (MainApplication) getActivity().getApplication();
        profileManager = application.getProfileManager();
        messageHandler = new MyHandler(this);
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_channel_category, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This dialog cannot be cancelled. It stays up until handleMessage dismisses it on reply
        // 101, or until onDestroy.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.dialog_open_friend_list));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // A null cursor asks for the first page; the reply arrives in handleMessage as what 101.
        profileManager.getRecommendationManger().getRecommendedChannel(
            messageHandler, 101, null);

        recyclerView = (RecyclerView) view.findViewById(R.id.recommended_friends_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        // The adapter is given the channels list and the RecyclerView. The listeners set below
        // route row clicks to onUserRowItemClick and paging requests to onLoadMore.
        adapter = new RecommendedChannelsAllAdapter(getContext(), channels, recyclerView);
        recyclerView.setAdapter(adapter);
        adapter.setUseHeader(true);
        adapter.setOnUserRowItemClickListener(this);
        adapter.setOnLoadMoreListener(this);

    }

    @Override
    public void onRefreshUI(boolean force) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every row from the current list each time the fragment comes back to the front.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the last shown dialog in case its reply never came, so it is not left on
        // screen after the fragment is gone.
        DialogHelper.tryDismissDialog(progressDialog);
    }

    /**
     * Opens the contact screen for the given chat id; both callers pass 3 as the people type.
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of that activity forward instead
     * of stacking a new one.
     */
    private void openContactInfo(int peopleType, String id) {
        Intent intent = new Intent(getContext(), ContactInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("type", peopleType);
        intent.putExtra("jid", id);
        intent.putExtra("requery", true);
        startActivity(intent);
    }

    /**
     * Sets a follow button's label, text color list and background in one step. This keeps its
     * look matched to the action its text names, and onUserRowItemClick reads that text back to
     * decide what a tap does.
     */
    private void updateButtonStyle(TextView btn, int stringId, int colorId, int drawableId) {
        btn.setText(stringId);
        btn.setTextColor(ContextCompat.getColorStateList(getContext(), colorId));
        btn.setBackground(ContextCompat.getDrawable(getContext(), drawableId));
    }

    /**
     * Removes the null placeholder added by onLoadMore, if present, and lets paging continue.
     */
    private void dropLoadingRow() {
        // Example: with 50 channels plus the placeholder, the size is 51, so index 50 is checked
        // and removed. An empty list gives -1 and nothing happens.
        int last = channels.size() - 1;
        if (last >= 0 && channels.get(last) == null) {
            channels.remove(last);
            adapter.notifyDataSetChanged();
            adapter.setLoaded();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = null;
        UserProfileResponse userProfileResponse;
        Map<String, UserProfileResponse> profilesById = null;
        switch (msg.what) {
            case 101:
                data = msg.getData();
                boolean scs = false;
                String response;
                DialogHelper.tryDismissDialog(progressDialog);
                // When offline, a toast is shown and any loading row is dropped. nextPage stays as
                // it was.
                if (Network.isConnected(getActivity())) {
                    scs = data.getBoolean("is_scs");
                    if (scs) {
                        response = data.getString("body");
                        // A null parse result counts as a failure: only the loading row is
                        // dropped, and the empty view is left as it is.
                        RecommendedFriendsRespond friends = GsonHelper.fromJson(
                            response, RecommendedFriendsRespond.class);
                        if (friends != null) {
                            if (friends.getData() == null || friends.getData().isEmpty()) {
                                dropLoadingRow();
                                if (emptyView != null) {
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // This local list shadows the field. Only entries whose
                                // isLinkToAccount is true are kept, so a page of 50 with 3
                                // unlinked entries adds 47 rows.
                                List<RecommendedFriendsData> channels = new ArrayList<>();
                                List<RecommendedFriendsData> refinedData = friends.getData();
                                if (refinedData != null) {
                                    for (RecommendedFriendsData channel : refinedData) {
                                        if (channel.isLinkToAccount()) {
                                            channels.add(channel);
                                        }
                                    }
                                }
                                // An empty field means this is the first page: the filtered list
                                // becomes the field, and the adapter is handed the new reference.
                                // A first page that filters down to nothing leaves the field
                                // empty, so the next page also takes this branch.
                                if (this.channels.isEmpty()) {
                                    this.channels = channels;
                                    adapter.updateChannelsData(this.channels);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // Next page: this remembers one row above the last visible
                                    // position, for example position 20 gives 19. The view can
                                    // then be put back near where the user was after the full
                                    // refresh.
                                    int lastItem = ((LinearLayoutManager)recyclerView.getLayoutManager())
                                        .findLastVisibleItemPosition() - 1;
                                    // Expects the last entry to be the null row added by
                                    // onLoadMore. With 50 channels plus that row, index 50 is
                                    // removed before the new entries are appended.
                                    int placeholderIndex = this.channels.size() - 1;
                                    this.channels.remove(placeholderIndex);
                                    this.channels.addAll(channels);
                                    adapter.notifyDataSetChanged();
                                    recyclerView.scrollToPosition(lastItem);
                                    // Clears the adapter's loading state so that scrolling can
                                    // trigger onLoadMore again.
                                    adapter.setLoaded();
                                }
                                // The whole merged list, not just this page, is saved under
                                // recommended_channel.
                                profileManager.getRecommendationManger().saveCachedRecommendedData(
                                    "recommended_channel", this.channels, false);
                                // The cursor is stored only after a non-empty page; onLoadMore
                                // uses it for the next request.
                                this.nextPage = friends.getNext();
                            }
                        } else {
                            dropLoadingRow();
                        }
                    } else {
                        // The request failed: the loading row is dropped and the empty view is
                        // shown if there is one.
                        dropLoadingRow();
                        if (emptyView != null) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    dropLoadingRow();
                    Toast.makeText(getActivity(), R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
                }
                break;
            case 102:
                // Reply to the profile lookup sent from a row tap.
                data = msg.getData();
                DialogHelper.tryDismissDialog(progressDialog);
                if (Network.isConnected(getActivity())) {
                    scs = data.getBoolean("is_scs");
                    if (scs) {
                        response = data.getString("body");
                        if (!TextUtils.isEmpty(response)) {
                            // profilesById stays null when the body is empty, so nothing is
                            // opened.
                            profilesById = ResponseParser.parseUsersProfileResponse(response);
                        }
                        if (profilesById != null) {
                            for (String key : profilesById.keySet()) {
                                userProfileResponse = profilesById.get(key);
                                // Profiles without a chat record, or with an empty chat id or
                                // host, are skipped.
                                if (userProfileResponse.getChat() == null) {
                                    continue;
                                }
                                String chatId = userProfileResponse.getChat().getId();
                                String chatHost = userProfileResponse.getChat().getHost();
                                if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(chatHost)) {
                                    continue;
                                }
                                // The profile is saved to the local database before the contact
                                // screen opens for its chat id.
                                ProfilesUtils.saveContactToDB(getContext(), userProfileResponse);
                                openContactInfo(3, chatId);
                            }
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionGranted(int permissionType, int requestCode) {

    }

    @Override
    public void onRequestPermissionFailed(int permissionType, int requestCode) {

    }

    @Override
    public void onUserRowItemClick(View v, final String userSystemName, int position) {
        switch (v.getId()) {
            case R.id.btn_add_subscribe:
                if (Network.isConnected(getActivity())) {
                    final TextView button = ((TextView) v);
                    // The button's current text is the state: follow means not yet following, and
                    // following means already following. Any other text does nothing.
                    String btnAction = button.getText().toString();
                    if (btnAction.equals(getString(R.string.follow_channel))
                        || btnAction.equals(getString(R.string.following_channel))) {
                        final String channelId = channels.get(position).getId();
                        if (btnAction.equals(getString(R.string.follow_channel))) {
                            // Follows the channel and switches the button to the following look
                            // right away, without waiting for a result.
                            profileManager.addToMayKnowList(channelId,
                                AddMayKnowListRequest.Source.youtuber,
                                "celebrity_peer_list");
                            updateButtonStyle(button, R.string.following_channel, R.color.white, R.drawable.rounded_button_inverse_7dp);
                        } else if (btnAction.equals(getString(R.string.following_channel))) {
                            // Keeps the following look while the confirm dialog is up. Only the
                            // positive button unfollows and resets the button to follow; cancel
                            // leaves everything as it is.
                            updateButtonStyle(button, R.string.following_channel, R.color.white, R.drawable.rounded_button_inverse_7dp);
                            DialogHelper.getAlertBuilder(getContext())
                                .setTitle(getString(R.string.unfollowTitle).toUpperCase())
                                .setMessage(getString(R.string.unfollowContent, userSystemName))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.unfollowTitle).toUpperCase(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        profileManager.deleteToMayKnowList(channelId,
                                            AddMayKnowListRequest.Source.youtuber,
                                            "celebrity_peer_list");
                                        updateButtonStyle(button, R.string.follow_channel, R.color.btn_text_color_fill, R.drawable.rounded_button_7dp);
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .create()
                                .show();

                        }
                    }
                } else {
                    Toast.makeText(getContext(), R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                Log.d(logTag, "recommended friends row pressed");
                // Row tap: a local profile that is not an empty record opens the contact screen
                // directly. Otherwise a blocking dialog is shown and a profile lookup for this one
                // id is sent with code 102, which handleMessage completes.
                String userId = channels.get(position).getId();
                ProfileItem profile = profileManager.getProfile(userId, ProfileItem.UserIdType.userId);
                if (profile != null && !profile.isEmptyRecord()) {
                    openContactInfo(3, profile.chatId);
                } else {
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage(getString(R.string.dialog_open_chat_room));
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    List<String> userIds = Arrays.asList(new String[]{userId});
                    GetUsersProfileRequest request = new GetUsersProfileRequest(messageHandler, 102,
                        userIds, GetUsersProfileRequest.LookUpMethod.userId);
                    request.sendRequest();
                }
                break;
        }
    }

    @Override
    public void onLoadMore() {
        Log.d(logTag, "onLoadMore()");
        if (this.nextPage != null && !TextUtils.isEmpty(nextPage.getAfter()) && !nextPage.getAfter().equals("0")) {
            int cursor = Integer.valueOf(this.nextPage.getAfter());
            if (cursor % 50 == 0) {
                // placeholder row for the loading indicator, removed when the next page arrives
                channels.add(null);
                adapter.notifyItemInserted(channels.size() - 1);
                profileManager.getRecommendationManger().getRecommendedChannel(
                    messageHandler, 101, this.nextPage.getAfter());
            }
        }
    }
}
