/*
 * Shows recommended people in a paged list so the user can add them or open a chat with them.
 * onViewCreated shows a blocking dialog and requests the first page with reply code 100.
 * handleMessage keeps only linked, non-special users, merges the reply's user refs into a map the
 * adapter also reads, caches the list and stores the next cursor. onLoadMore appends a null
 * loading row and requests the next page with the same code, and handleMessage removes that row
 * when the page arrives. Row taps open a chat directly from a local profile, or after a profile
 * lookup that is answered as code 102.
 */
package com.dalmemex.client.app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.model.utils.ResponseParser;
import com.dalmemex.client.widget.RecommendedFriendsAllAdapter;
import com.dalmemex.edge.request.GetUsersProfileRequest;
import com.dalmemex.edge.request.contact.AddMayKnowListRequest;
import com.dalmemex.edge.response.NextResponse;
import com.dalmemex.edge.response.RecommendedFriendsData;
import com.dalmemex.edge.response.RecommendedFriendsRespond;
import com.dalmemex.edge.response.RefsResponse;
import com.dalmemex.edge.response.UserProfileResponse;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class RecommendedFriendsAllFragment extends
    BaseTabFragment implements MyHandler.Callback,
    RecommendedFriendsAllAdapter.OnRecommendedFriendsAllListener {

    private final String logTag = getClass().getSimpleName();
    private ProfileManager profileManager;
    /**
     * Created in onAttach with this fragment as its callback. Requests pass it with code 100 for
     * pages or 102 for profile lookups, so that replies reach handleMessage.
     */
    private Handler messageHandler;
    /**
     * Holds whichever blocking dialog was shown last; handleMessage and onDestroy dismiss it.
     */
    private ProgressDialog progressDialog;

    private RecyclerView recyclerView;
    private RecommendedFriendsAllAdapter adapter;
    private ViewGroup emptyView;

    /**
     * Adapter data source: the loaded users plus one trailing null while a next page loads. It is
     * replaced by reference on the first page, which is why the adapter is handed it again at that
     * point.
     */
    private List<RecommendedFriendsData> friends = new ArrayList<>();
    /**
     * User refs from every page received, keyed as the reply keys them. Later pages add to this
     * map and overwrite entries with the same key. It is passed to the adapter together with the
     * list.
     */
    private Map<String, RefsResponse.UserData> userRefs = new HashMap<>();
    /**
     * Cursor from the last non-empty page. It is unchanged after a failure, so the same page can
     * be asked for again.
     */
    private NextResponse nextPage;

    @Override
    public void onAttach(Context context) {
        // The manager and the handler must exist before onViewCreated sends the first request.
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
        return inflater.inflate(R.layout.activity_recommended_friends, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This dialog cannot be cancelled. It stays up until reply 100 or onDestroy dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.dialog_open_friend_list));
        progressDialog.setCancelable(false);
        progressDialog.show();

        // A null cursor asks for the first page; the reply is handled as code 100.
        profileManager.getRecommendationManger().getRecommendedFriends(
            messageHandler, 100, null);

        recyclerView = (RecyclerView) view.findViewById(R.id.recommended_friends_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        // The adapter is given the friends list and the RecyclerView. A single listener carries
        // both row clicks and load-more requests back to this fragment.
        adapter = new RecommendedFriendsAllAdapter(getContext(), friends, recyclerView);
        recyclerView.setAdapter(adapter);
        adapter.setUseHeader(true);
        adapter.setOnRecommendedFriendsAllListener(this);
    }

    @Override
    public void onRefreshUI(boolean force) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws every row from the current list whenever the fragment returns to the front.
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
        // Dismisses the last dialog in case its reply never came.
        DialogHelper.tryDismissDialog(progressDialog);
    }

    /**
     * Sets the add button's label, text colors and background. onUserRowItemClick reads the label
     * back, so once it shows added the button no longer reacts to taps.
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
        // Example: 50 users plus the placeholder give a size of 51, so index 50 is checked. An
        // empty list gives -1 and nothing changes.
        int last = friends.size() - 1;
        if (last >= 0 && friends.get(last) == null) {
            friends.remove(last);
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
            case 100:
                data = msg.getData();
                boolean scs = false;
                String response;
                DialogHelper.tryDismissDialog(progressDialog);
                // When offline, a toast is shown and any loading row is dropped. The refs and cursor
                // stay unchanged.
                if (Network.isConnected(getActivity())) {
                    scs = data.getBoolean("is_scs");
                    if (scs) {
                        response = data.getString("body");
                        RecommendedFriendsRespond friends = GsonHelper.fromJson(
                            response, RecommendedFriendsRespond.class);
                        if (friends != null) {
                            if (friends.getData() == null || friends.getData().isEmpty()) {
                                dropLoadingRow();
                                if (emptyView != null) {
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // get refs
                                RefsResponse refsResponse = friends.getRefs();
                                List<RecommendedFriendsData> persons = new ArrayList<>();
                                List<RecommendedFriendsData> refinedData = friends.getData();
                                // Refs are merged before the page's users are filtered, so the map
                                // may hold users that are never listed.
                                if (refsResponse != null && refsResponse.getUserIds() != null) {
                                    userRefs.putAll(refsResponse.getUserIds());
                                }
                                if (refinedData != null) {
                                    for (RecommendedFriendsData person : refinedData) {
                                        // Keeps users that are linked to an account and are not
                                        // special users. A page of 50 with 2 unlinked users and 1
                                        // special user adds 47 rows.
                                        if (person.isLinkToAccount() && !person.isSpecialUser()) {
                                            persons.add(person);
                                        }
                                    }
                                }
                                // First page: the filtered list becomes the field, and the adapter
                                // gets the new list and the refs. A first page that filters down
                                // to nothing leaves the field empty, so the next page takes this
                                // branch too.
                                if (this.friends.isEmpty()) {
                                    this.friends = persons;
                                    adapter.updateDataSet(this.friends, userRefs);
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // One row above the last visible position, for example 20
                                    // gives 19. This is used to scroll back near the same spot
                                    // after the full refresh.
                                    int lastItem = ((LinearLayoutManager)recyclerView.getLayoutManager())
                                        .findLastVisibleItemPosition() - 1;
                                    // Expects the last entry to be the null row from onLoadMore;
                                    // it is removed before the new users are appended.
                                    int placeholderIndex = this.friends.size() - 1;
                                    this.friends.remove(placeholderIndex);
                                    this.friends.addAll(persons);
                                    adapter.notifyDataSetChanged();
                                    recyclerView.scrollToPosition(lastItem);
                                    adapter.setLoaded();
                                }
                                // The whole merged list is cached under may_know_users_list.
                                profileManager.getRecommendationManger().saveCachedRecommendedData(
                                    "may_know_users_list", this.friends, false);
                                // The cursor is updated only after a non-empty page.
                                nextPage = friends.getNext();

                            }
                        } else  {
                            // An unparseable body is treated like an empty page.
                            dropLoadingRow();
                            if (emptyView != null) {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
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
                // Reply to the lookup sent from a row tap. Each returned profile with a non-empty
                // chat id and host opens a chat screen; the request asked for a single user id.
                data = msg.getData();
                DialogHelper.tryDismissDialog(progressDialog);
                if (Network.isConnected(getActivity())) {
                    scs = data.getBoolean("is_scs");
                    if (scs) {
                        response = data.getString("body");
                        if (!TextUtils.isEmpty(response)) {
                            profilesById = ResponseParser.parseUsersProfileResponse(response);
                        }
                        if (profilesById != null) {
                            for (String key : profilesById.keySet()) {
                                userProfileResponse = profilesById.get(key);
                                if (userProfileResponse.getChat() == null) {
                                    continue;
                                }
                                String chatId = userProfileResponse.getChat().getId();
                                String chatHost = userProfileResponse.getChat().getHost();
                                if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(chatHost)) {
                                    continue;
                                }
                                NavigationUtils.startChatActivity(
                                    getActivity(), chatId, chatHost, 0,
                                    "recommended_list");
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
                    TextView button = ((TextView) v);
                    String btnAction = button.getText().toString();
                    String userId = friends.get(position).getId();
                    // Only the add label acts: the user is added to the may-know list and the
                    // button shows the added look right away. Any other label, including added,
                    // does nothing, so there is no undo here.
                    if (btnAction.equals(getString(R.string.add_user))) {
                        profileManager.addToMayKnowList(userId,
                            AddMayKnowListRequest.Source.recommended,
                            "recommended_list");
                        updateButtonStyle(button, R.string.added_user, R.color.white, R.drawable.rounded_button_inverse_7dp);
                    }
                } else {
                    Toast.makeText(getContext(), R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                Log.d(logTag, "recommended friends row pressed");
                // A local profile that is not an empty record opens the chat straight away with
                // its chat id and host. Otherwise a blocking dialog is shown and a lookup for this
                // one id is sent with code 102.
                String userId = friends.get(position).getId();
                ProfileItem profile = profileManager.getProfile(userId, ProfileItem.UserIdType.userId);
                if (profile != null && !profile.isEmptyRecord()) {
                    NavigationUtils.startChatActivity(
                        getActivity(), profile.chatId, profile.host, 0,
                        "recommended_list");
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
                friends.add(null);
                adapter.notifyItemInserted(friends.size() - 1);
                profileManager.getRecommendationManger().getRecommendedFriends(
                    messageHandler, 100, this.nextPage.getAfter());
            }
        }
    }
}
