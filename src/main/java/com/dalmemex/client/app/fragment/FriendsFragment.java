/*
 * Shows the friends tab: a list of friends, a horizontal strip of recommended users, and phone
 * contacts that can be invited, plus a toolbar search field and refresh and invite menu actions.
 * Asynchronous work reports back through a MyHandler bound to this fragment, as message codes 101,
 * 104, 105, 107 and 109 that handleMessage processes. ProfileManager and FacebookManager callbacks
 * are registered in onViewCreated and unregistered in onDestroyView. A contact refresh calls
 * importContact with code 101; on success the fragment requests the may-know list, and the profile
 * callback's onContactListRefreshed posts 107, which reloads friends and invitees. Phone numbers
 * the user has invited are kept in a set that is stored in default shared preferences as a
 * comma-joined string and used to mark invitee rows as pending.
 */
package com.dalmemex.client.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.RecommendedFriendsAllActivity;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.app.base.fragment.tab.BaseTabFragment;
import com.dalmemex.client.app.info.ContactInfoActivity;
import com.dalmemex.client.app.share.ShareFriendsActivity;
import com.dalmemex.client.app.share.ShareManager;
import com.dalmemex.client.controller.FacebookManager;
import com.dalmemex.client.controller.Invitee;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.controller.SessionTools;
import com.dalmemex.client.model.utils.ResponseParser;
import com.dalmemex.client.widget.FriendsAdapter;
import com.dalmemex.client.widget.RecommendedFriendsAdapter;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.edge.request.GetUsersProfileRequest;
import com.dalmemex.edge.request.invitations.CreateInvitationRequest;
import com.dalmemex.edge.request.invitations.GetSuggestedInvitationsRequest;
import com.dalmemex.edge.response.RecommendedFriendsData;
import com.dalmemex.edge.response.UserDataTemplate;
import com.dalmemex.edge.response.UserProfileResponse;
import com.dalmemex.edge.response.invitation.SuggestedInvitationsResponse;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;
import com.dalmemex.util.ShareSheetDialog;
import com.dalmemex.util.statics.StaticTracker;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own click listener for the search field and the see-all link, as the handler
 * callback, and as the last-seen listener. Work arriving through callbacks is posted to the
 * handler before it touches the adapter.
 */
public class FriendsFragment extends BaseTabFragment implements View.OnClickListener, MyHandler.Callback, OnLastSeenUpdatedListener {

    private final String logTag = FriendsFragment.class.getSimpleName();

    /**
     * A one-element array holding the configured username, read once when the fragment is
     * constructed; reloadFriends passes it to getMayKnowUser as a list.
     */
    private final String[] ownUsernames = {MainApplication.getInstance().getConfig().username};
    /**
     * Messages and runnables sent to this handler come back to handleMessage or run on its thread.
     * It is created with the fragment, so it exists before any view does.
     */
    private final MyHandler handler = new MyHandler(this);

    private ProgressBar progressBar;
    private ProgressDialog openChatDialog, facebookProgressDialog;

    private View mayKnowView;

    private RecyclerView recommendedRecyclerView;
    private RecommendedFriendsAdapter recommendedAdapter;
    private ShareSheetDialog shareSheetDialog;

    private FriendsAdapter friendsAdapter;

    private ProfileManager profileManager;
    private FacebookManager facebookManager = FacebookManager.getInstance();

    /**
     * Set by onRefreshUI. While it is false, profileCallback ignores onContactListRefreshed, so no
     * 107 reload is queued.
     */
    private boolean contactListRefreshed;
    /**
     * True only when the user asked for a visible refresh. It is consumed by the first 107
     * message, or cleared when the import fails or a silent import starts, so at most one toast
     * follows each request.
     */
    private boolean refreshToastPending;
    /**
     * Volatile because reloadFriends writes it from a background thread while refreshFriendsList
     * reads it on the main thread. It stays 0 until the first count finishes.
     */
    private volatile int contactListCount;

    /**
     * The invitee row whose share screen was started with request 108. onActivityResult reads it
     * and then clears it.
     */
    private FriendsAdapter.Item pendingInviteeItem;
    /**
     * Phone numbers the user has already invited. They are loaded from preferences in
     * onViewCreated and written back in onDestroyView.
     */
    private Set<String> pendingInvitePhoneNumbers;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friends, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loaded before any invitations reply can arrive, so rows built in case 109 can already be
        // marked pending.
        pendingInvitePhoneNumbers = loadPendingInvitees(getContext());

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Adapter changes never resize the RecyclerView itself, so it can skip remeasuring itself
        // on each change.
        recyclerView.setHasFixedSize(true);

        // Set up the "May Know" view
        setupRecommendedView(recyclerView);

        // Adapter / item click listeners.
        friendsAdapter = new FriendsAdapter();
        friendsAdapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(friendsAdapter);

        // Disable change animations.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // With change animations off, rows updated in place, such as the pending flag or online
        // state, are redrawn without a cross-fade.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // SRC_IN keeps only the shape of the indeterminate drawable and paints it in the given
        // color.
        progressBar.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(getContext(), R.color.solis_blue),
                        PorterDuff.Mode.SRC_IN);

        // Callbacks are registered only after friendsAdapter exists, because the work they post
        // touches the adapter.
        profileManager = ((MainApplication) getActivity().getApplication()).getProfileManager();
        profileManager.registerCallback(profileCallback);

        facebookManager.registerCallback(facebookCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // openChatDialog stays null until a chat lookup has started; tryDismissDialog is handed
        // the field as it is.
        DialogHelper.tryDismissDialog(openChatDialog);

        // Matches the registration in onViewCreated, so the managers stop calling back into a
        // fragment that has no view.
        profileManager.unregisterCallback(profileCallback);
        facebookManager.unregisterCallback(facebookCallback);

        List<FriendsAdapter.InviteeItem> invitees = friendsAdapter.getInvitees();
        // Prunes the stored numbers down to those still shown as invitees. If the invitee list is
        // null or empty, the set is saved unchanged.
        if ((invitees != null) && (invitees.size() > 0)) {
            // A single reusable probe with only phoneNumber set. contains compares it with each
            // row through InviteeItem.equals.
            FriendsAdapter.InviteeItem lookup = new FriendsAdapter.InviteeItem();
            for (Iterator<String> iterator = pendingInvitePhoneNumbers.iterator(); iterator.hasNext(); ) {
                lookup.phoneNumber = iterator.next();
                if (!invitees.contains(lookup)) {
                    // Removal goes through the iterator so the set can be changed while it is
                    // walked, with no ConcurrentModificationException.
                    iterator.remove();
                }
            }
        }

        // Example: a stored set {A, B} where only A is among the current invitees saves just A.
        savePendingInvitees(getContext(), pendingInvitePhoneNumbers);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // 8dp start and 16dp end margins. The search field belongs to the activity's toolbar, so
        // this tab restyles it each time its menu is built.
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT);
        lp.setMargins(ViewUtils.dpToPx(getContext(), 8.0F), 0, ViewUtils.dpToPx(getContext(), 16.0F), 0);

        // The search field belongs to the activity's layout, so this needs an attached activity.
        // Clicks on it reach onClick, which opens the search page.
        EditText searchView = (EditText) getActivity().findViewById(R.id.tab_search);
        searchView.setLayoutParams(lp);
        searchView.setHint(R.string.search_everyone_hint);
        searchView.setVisibility(View.VISIBLE);

        searchView.setOnClickListener(this);

        inflater.inflate(R.menu.friends_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh_friend:
                // Check for contacts permission, requesting it, if needed.
                checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_ACCESS_CONTACT, R.id.refresh_friend);
                break;
            case R.id.invite_contact:
                // Check for contacts permission, requesting it, if needed.
                checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_ACCESS_CONTACT, R.id.invite_contact);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Both handled items are consumed here, so the default handling is skipped for them.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Imports contacts silently on resume. Clearing refreshToastPending means the refresh that
        // completes shows no toast.
        if (SessionTools.getInstance().isNewClickOpenDalmemex() && Network.isConnected(getContext())) {
            Log.d(logTag, "is new Click");
            refreshToastPending = false;
            // The message is routed through the handler so the import starts in case 105, which
            // skips it while a may-know refresh is already running.
            handler.sendEmptyMessage(105);
        }
    }

    @Override
    public void onRefreshUI(boolean updated) {
        // Stored before the check, so a later false call turns off the 107 reload in
        // profileCallback.
        contactListRefreshed = updated;
        if (updated) {
            // Runs on the handler's thread rather than the caller's. The adapter check covers
            // calls that arrive before onViewCreated.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (friendsAdapter != null) {
                        // Keep the online list across the reload.
                        List<String> onlineList = friendsAdapter.getOnlineJidList();

                        friendsAdapter.setFacebookLinked(facebookManager.isLoggedIn());
                        reloadFriends();
                        // true lets the suggested-invitations request be served from its cache.
                        reloadInvitees(true);

                        friendsAdapter.setOnlineJidList(onlineList);
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.may_know_all:
                // see_all_text tells this link apart from the see_all_icon tile tracked in
                // recommendedListener.
                StaticTracker.trackClickRecommendSeeAll(getActivity(), "see_all_text");
                Intent allIntent = new Intent(getContext(), RecommendedFriendsAllActivity.class);
                startActivity(allIntent);
                break;
            case R.id.tab_search:
                // Open the search activity.
                NavigationUtils.startSearchPage(getActivity());
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook results are forwarded first; the switch below still runs for the same request
        // code.
        if (facebookManager.isFacebookRequestCode(requestCode)) {
            facebookManager.onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            // 103 returns from the new-contact editor started in onRequestPermissionGranted. The
            // refresh shows no spinner or toast, and it imports only if the contact count has
            // grown since the last count.
            case 103:
                refreshFriendsList(false);
                break;

            // 108 returns from the share screen started for an invitee row in onInviteeItemClick.
            case 108:
                if (resultCode == Activity.RESULT_OK) {
                    // Only a successful share marks the row pending and sets its description to
                    // the waiting text with the contact's name.
                    if ((pendingInviteeItem != null) && (pendingInviteeItem instanceof FriendsAdapter.InviteeItem)) {
                        FriendsAdapter.InviteeItem inviteeItem = (FriendsAdapter.InviteeItem) pendingInviteeItem;
                        inviteeItem.setPending(true);
                        inviteeItem.setDescription(getString(R.string.waiting_for_someone, inviteeItem.name));

                        // The invitation request is sent only the first time a number is invited.
                        // A resend from a row that is already pending updates the row but sends
                        // nothing.
                        if (!pendingInvitePhoneNumbers.contains(inviteeItem.phoneNumber)) {
                            pendingInvitePhoneNumbers.add(inviteeItem.phoneNumber);
                            CreateInvitationRequest createInvitationRequest = new CreateInvitationRequest(null, inviteeItem.phoneNumber);
                            createInvitationRequest.sendRequest();
                        }
                    }
                }
                // Cleared on every result, including a cancel, so a later result cannot update a
                // stale row.
                pendingInviteeItem = null;
                break;
        }
    }

    private void reloadFriends() {
        Log.d(logTag, "reload()");
        // Copied into a new list, so later changes to the cached list do not reach the adapter.
        List<RecommendedFriendsData> recommendData = new ArrayList<>(profileManager.getRecommendationManger().getCachedRecommendedFriends());

        List<ProfileItem> mayKnowFriends = profileManager.getMayKnowUser(getActivity(), Arrays.asList(ownUsernames));
        ProfilesUtils.sortProfileByName(mayKnowFriends);

        // When the may-know list is null or empty, the adapter keeps the friends it already holds.
        if ((mayKnowFriends != null) && !mayKnowFriends.isEmpty()) {
            List<FriendsAdapter.FriendItem> friends = new ArrayList<>();
            for (ProfileItem item : mayKnowFriends) {
                friends.add(new FriendsAdapter.FriendItem(item));
            }
            // FriendItem's own ordering sets the final order, which is applied after the name sort
            // on the profiles.
            Collections.sort(friends);
            friendsAdapter.setFriends(friends);
        }

        if ((recommendData != null) && !recommendData.isEmpty()) {
            // The strip is handed to friendsAdapter only when its adapter exists;
            // setupRecommendedView creates it in onViewCreated.
            if (recommendedAdapter != null) {
                recommendedAdapter.setRecyclerView(recommendedRecyclerView);
                recommendedAdapter.setDisplayObject(recommendData);
                friendsAdapter.setMayKnowView(mayKnowView);
            }
        } else {
            // Clear any existing view
            friendsAdapter.setMayKnowView(null);
        }

        // Update local contacts count.
        new Thread() {
            @Override
            public void run() {
                // Counted off the main thread. The result is the baseline that refreshFriendsList
                // compares against to detect added contacts.
                contactListCount = profileManager.getContactListCount(MainApplication.getInstance());
            }
        }.start();
    }

    private void reloadInvitees(boolean useCache) {
        Log.d(logTag, "reloadInviteeList() tryCache=" + useCache);
        // Without READ_CONTACTS no request is sent and the invitee section is emptied. The reply
        // to the request arrives as message 109.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // Send the request for user's invitees.
            new GetSuggestedInvitationsRequest(handler, 109, useCache).sendRequest();
        } else {
            // Clear any invitees from the adapter.
            friendsAdapter.setInvitees(null);
        }
    }

    /**
     * Takes a list of names, and returns a description of the friends from these arguments.
     *
     * @param names   - list of names, may be null/empty.
     * @param remains - the number of extra friends, unlisted - used if we have a list of names, or just a count.
     * @return summary of the names, ie. "has <xxx> and <yyy> on Dalmemex.", or <code>""</code> if there is nothing to list.
     */
    private String buildFriendsSummary(List<String> names, int remains) {
        List<String> summaryList = new ArrayList<>();
        if ((names != null) && (names.size() > 0)) {
            summaryList.addAll(names);
        }
        if (remains > 0) {
            if ((names == null) || (names.size() == 0)) {
                // No names - just show how many friends.
                summaryList.add(getString(R.string.n_friends, remains));
            } else {
                // Show the number of additional friends.
                summaryList.add(getString(R.string.n_more_friends, remains));
            }
        }

        String desc;
        // Example: names [Ann, Bob] with remains 3 gives [Ann, Bob, n_more_friends(3)], so count
        // is 3. The last entry becomes the second argument, and "Ann, Bob" becomes the first. With
        // no names and remains 2, the list holds only n_friends(2) and the one-item form is used.
        int count = summaryList.size();
        if (count == 0) {
            desc = "";
        } else if (count == 1) {
            desc = getString(R.string.has_xxx_on_dalmemex, summaryList.get(0));
        } else {
            // [a, b, c ...], z
            String lastName = summaryList.remove(summaryList.size() - 1);
            String joinedNames = Joiner.on(", ").join(summaryList);
            desc = getString(R.string.has_xxx_and_yyy_on_dalmemex, joinedNames, lastName);
        }

        return desc;
    }

    @Override
    public void handleMessage(Message msg) {
        // Replies can arrive after the fragment is detached. Returning early avoids getString,
        // getContext and view access, which need an attached fragment.
        if (!isAdded()) {
            return;
        }

        switch (msg.what) {
            case 101:
                // After a successful import the may-know list is requested next. On failure the
                // refresh ends here: the spinner is hidden and any pending toast is dropped.
                if ((msg.getData().getBoolean("is_scs")) && (profileManager != null)) {
                    profileManager.getMayKnowList(null);
                } else {
                    refreshToastPending = false;
                    progressBar.setVisibility(View.GONE);
                }
                return;

            case 104:
                Bundle bundle = msg.getData();
                // The params carry the open-chat source that openChatWithUser passed with the
                // request.
                GetUsersProfileRequest.Params params = (GetUsersProfileRequest.Params) msg.obj;

                // The dialog from openChatWithUser is dismissed whether the lookup succeeded or
                // not.
                DialogHelper.tryDismissDialog(openChatDialog);
                if (bundle.getBoolean("is_scs")) {
                    String body = bundle.getString("body");
                    Map<String, UserProfileResponse> profileMap = null;

                    if (!TextUtils.isEmpty(body)) {
                        profileMap = ResponseParser.parseUsersProfileResponse(body);
                    }

                    if (profileMap != null) {
                        // Opens a screen for each returned profile that has both a chat id and a
                        // host; openChatWithUser asks for a single user id.
                        for (String userId : profileMap.keySet()) {
                            UserProfileResponse data = profileMap.get(userId);

                            // Entries without chat data are skipped, so such a reply opens no
                            // screen.
                            if ((data.getChat() == null)) {
                                continue;
                            }

                            String jid = data.getChat().getId();
                            String host = data.getChat().getHost();

                            if (!TextUtils.isEmpty(jid) && !TextUtils.isEmpty(host)) {
                                // Special users get type 3; they are saved to the database and
                                // open the contact info screen. All other users open a chat with
                                // type 0.
                                int chatType = data.isSpecialUser() ? 3 : 0;

                                if (chatType == 3) {
                                    ProfilesUtils.saveContactToDB(getContext(), data);
                                    openContactInfo(chatType, jid);
                                } else {
                                    NavigationUtils.startChatActivity(getActivity(), jid, host, chatType, params.openChatRoomSource);
                                }
                            }
                        }
                    }
                }
                break;

            case 105:
                // Skipped while a may-know refresh is running, so a second import is not started.
                // The import's reply comes back as 101.
                if (!profileManager.isRefreshingMayKnowList()) {
                    profileManager.importContact(getActivity(), handler, 101);
                }
                break;

            case 107:
                Log.d(logTag, "onContactListRefreshed");

                // Reload the friends and invitees.
                reloadFriends();
                // false asks for fresh suggestions rather than cached ones, so they match the new
                // contact import.
                reloadInvitees(false);

                // Show a Toast notification to alert the user of the refresh.
                if (refreshToastPending) {
                    Toast.makeText(getContext(), R.string.toast_friends_refreshed, Toast.LENGTH_SHORT).show();
                    refreshToastPending = false;
                }
                // Hidden even after a silent refresh, in which case the bar was already gone.
                progressBar.setVisibility(View.GONE);
                break;

            case 109:
                Bundle invitationsBundle = msg.getData();

                List<FriendsAdapter.InviteeItem> invitees = new ArrayList<>();
                SuggestedInvitationsResponse response = null;

                Map<String, UserDataTemplate> userMap = null;
                Map<String, SuggestedInvitationsResponse.Data> suggestedInvitees = new HashMap<>();

                // If the request failed or the body does not parse, rows are still built from
                // local contacts, only without common-friend summaries.
                boolean isCompleted = invitationsBundle.getBoolean("is_scs");
                if (isCompleted) {
                    response = GsonHelper.fromJson(invitationsBundle.getString("body", ""), SuggestedInvitationsResponse.class);
                }

                if (response != null) {
                    // Cache the user data.
                    userMap = response.refs.userMap;

                    // Add a map for the suggested users.
                    for (SuggestedInvitationsResponse.Data data : response.data) {
                        // Keyed by phone number, so each local contact is matched with one lookup.
                        suggestedInvitees.put(data.phoneNumber, data);
                    }
                }

                // Local contacts decide which rows exist. Server suggestions only enrich the rows
                // whose phone number matches.
                List<Invitee> inviteeList = profileManager.getSmsInvitees(getContext());
                for (Invitee invitee : inviteeList) {
                    String number = invitee.phoneNumber;
                    // Contacts with an empty phoneNumber get no row. rawNumber is the default
                    // description.
                    if (TextUtils.isEmpty(number)) {
                        continue;
                    }
                    String description = invitee.rawNumber;
                    int friendCount = 0;

                    // Example: commonFriendUserIds [u1, u2, u3], where u3 is missing from userMap,
                    // and otherFriendsTotal 4 give two names and friendCount 6. If userMap is
                    // null, the row keeps rawNumber and friendCount 0.
                    if (suggestedInvitees.containsKey(number)) {
                        if (userMap != null) {
                            SuggestedInvitationsResponse.Data data = suggestedInvitees.get(number);
                            if ((data != null) && (data.commonFriendUserIds != null)) {
                                List<String> friendNames = new ArrayList<>();

                                for (String userId : data.commonFriendUserIds) {
                                    UserDataTemplate user = userMap.get(userId);

                                    if ((user != null) && !TextUtils.isEmpty(user.displayName)) {
                                        friendNames.add(user.displayName);
                                    }
                                }
                                // Total number of friends = number in the name list + the number "Other friends".
                                friendCount = friendNames.size() + data.otherFriendsTotal;
                                description = buildFriendsSummary(friendNames, data.otherFriendsTotal);
                            }
                        }

                        // Remove from the map of suggested invitees.
                        suggestedInvitees.remove(number);
                    }

                    // Create the item.
                    boolean pending = pendingInvitePhoneNumbers.contains(invitee.phoneNumber);
                    // Pending status comes from the stored set, so numbers invited in earlier
                    // sessions still show as pending. Their description is the summary here, not
                    // the waiting text set in onActivityResult.
                    invitees.add(new FriendsAdapter.InviteeItem(invitee.phoneNumber, invitee.name, description, friendCount, pending));
                }

                // Sort the invitees.
                Collections.sort(invitees);

                // Update the UI.
                friendsAdapter.setInvitees(invitees);
                break;
        }
    }

    @Override
    public void onLastSeenUpdated(final List<String> onlineList) {
        // Posted to the handler's thread before touching the adapter. The null check covers calls
        // that arrive before the view exists.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (friendsAdapter != null) {
                    friendsAdapter.setOnlineJidList(onlineList);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int requestData) {
        switch (requestCode) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_ACCESS_CONTACT:
                switch (requestData) {
                    case R.id.refresh_friend:
                        // The refresh runs with a spinner and toast only when online; otherwise a
                        // toast tells the user it is waiting for the network.
                        if (Network.isConnected(getContext())) {
                            refreshFriendsList(true);
                        } else {
                            Toast.makeText(getContext(), R.string.toast_waiting_for_network, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.invite_contact:
                        try {
                            // ACTION_INSERT with the contacts type opens a new-contact editor.
                            // Coming back from it triggers request 103 and a silent refresh.
                            Intent intent = new Intent(Intent.ACTION_INSERT);
                            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                            startActivityForResult(intent, 103);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), R.string.can_not_find_contact_book, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int requestData) {
        switch (requestCode) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_ACCESS_CONTACT:
                // A denied refresh hides the spinner and explains the denial. For the permission
                // button, the app info screen opens only when getBlockedPermissions is non-empty.
                if (requestData == R.id.refresh_friend) {
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), R.string.permission_denied_refresh_friends, Toast.LENGTH_SHORT).show();
                } else if ((requestData == R.id.btn_permission_request) && (getBlockedPermissions().size() > 0)) {
                    // Permissions have been blocked by the user, so open the app info page.
                    RunTimePermissionHelper.startAppInfoActivity(getContext());
                }
                break;
        }
    }

    /**
     * Acts only while contactListRefreshed is true. Sending 107 through the handler means the
     * reload passes the isAdded check in handleMessage.
     */
    private final ProfileManager.Callback profileCallback = new ProfileManager.Callback() {
        @Override
        public void onContactListRefreshed() {
            if (contactListRefreshed) {
                handler.sendEmptyMessage(107);
            }
        }
    };

    private void openChatWithUser(String userId, String source) {
        // An empty record starts a network lookup by user id, answered as message 104. Otherwise
        // the stored chat id and host are used directly.
        ProfileItem profile = profileManager.getProfile(userId, ProfileItem.UserIdType.userId);
        // Broadcast users get chat type 3 and open contact info instead of a chat.
        int chatType = profile.isBroadcastUser() ? 3 : 0;

        if (profile.isEmptyRecord()) {
            if (Network.isConnected(getContext())) {
                // The non-cancelable dialog stays up until message 104 or onDestroyView dismisses
                // it.
                openChatDialog = ProgressDialog.show(getContext(), null, getString(R.string.dialog_open_chat_room), false, false);
                new GetUsersProfileRequest(handler, 104, Collections.singletonList(userId), GetUsersProfileRequest.LookUpMethod.userId, new GetUsersProfileRequest.Params(source)).sendRequest();
            } else {
                Toast.makeText(getContext(), R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (chatType == 3) {
                openContactInfo(chatType, profile.chatId);
            } else {
                NavigationUtils.startChatActivity(getActivity(), profile.chatId, profile.host, chatType, source);
            }
        }
    }

    private void openContactInfo(int chatType, String jid) {
        Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
        // REORDER_TO_FRONT brings an existing ContactInfoActivity forward instead of stacking
        // another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("type", chatType);
        intent.putExtra("jid", jid);
        intent.putExtra("requery", true);
        startActivity(intent);
    }

    private final FriendsAdapter.OnItemClickListener itemClickListener = new FriendsAdapter.OnItemClickListener() {
        @Override
        public void onFriendItemClick(int position, FriendsAdapter.FriendItem item) {
            // Rows without a chatId are ignored. The click looks the profile up by jid, not by
            // user id, and only a found profile opens a chat.
            if ((profileManager == null) || TextUtils.isEmpty(item.chatId)) {
                return;
            }

            // Lookup the ProfileItem.
            ProfileItem profile = profileManager.getProfile(item.chatId, ProfileItem.UserIdType.jid);
            if (profile != null) {
                NavigationUtils.startChatActivity(getActivity(), profile.chatId, profile.host,
                        profile.isBroadcastUser() ? 3 : 0, "friends_list");
            }
        }

        @Override
        public void onInviteeItemClick(int position, FriendsAdapter.InviteeItem item) {
            // Pending rows are tracked as a resend, rows with common friends as a suggested
            // invite, and all others as a plain invite.
            String action = item.pending ? "Click_ResendInvitation_Friends" : ((item.friendCount > 0) ? "Click_InviteSuggestedContact_Friends" : "Click_InviteContact_Friends");
            StaticTracker.trackClickEventwBasicInfo(getContext(), action);

            Intent intent = ShareFriendsActivity.newIntent(getContext(), item.pending, item.name, new String[]{item.phoneNumber});
            // The result arrives later on the main thread, so assigning pendingInviteeItem after
            // this call still happens before onActivityResult reads it.
            startActivityForResult(intent, 108);

            pendingInviteeItem = item;
        }

        @Override
        public void onRequestPermissionClick(View v) {
            int id = v.getId();

            switch (id) {
                case R.id.btn_permission_request:
                    // Submit a new contacts permission request.
                    checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_ACCESS_CONTACT, id);
                    break;
            }
        }

        @Override
        public void onFacebookAndShareSwitchClick() {
            if (facebookManager == null) {
                return;
            }

            // Linked users get the share sheet. Unlinked users start a login, and the progress
            // dialog shown for it is closed in facebookCallback.
            if (facebookManager.isLoggedIn()) {
                StaticTracker.trackClickEventwBasicInfo(getContext(), "Click_Share_Dalmemex_Friends");
                showShareSheet();
            } else {
                StaticTracker.trackClickEventwBasicInfo(getContext(), "Click_LinkFacebook_Friends");

                // Show progress while linking with Facebook.
                showProgressDialog(getString(R.string.dlg_link_with_facebook));
                facebookManager.login(FriendsFragment.this);
            }
        }
    };

    private final FacebookManager.Callback facebookCallback = new FacebookManager.Callback() {
        @Override
        public void onFacebookLoginResult(final boolean loggedIn, String userId, String displayName) {
            // The result is posted to the handler's thread before the dialog or the adapter is
            // touched.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d(logTag, "onFacebookLoginResult(" + loggedIn + ")");

                    // Dismissed for both outcomes, so the login dialog never outlives the result.
                    DialogHelper.tryDismissDialog(facebookProgressDialog);

                    if (loggedIn) {
                        friendsAdapter.setFacebookLinked(true);
                    } else {
                        DialogHelper.getCustomAlertBuilder(getActivity(), getString(R.string.dlg_title_oops), getString(R.string.dlg_allow_facebook), getString(R.string.dlg_dismiss));
                    }
                }
            });
        }

        @Override
        public void onFacebookLogoutResult(final boolean loggedOut, String userId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loggedOut) {
                        friendsAdapter.setFacebookLinked(false);
                    }
                }
            });
        }
    };

    private void showProgressDialog(String text) {
        // The field is replaced on every call; only the latest dialog is dismissed by the login
        // callback.
        facebookProgressDialog = DialogHelper.getProgressDialog(getContext(), text);
        facebookProgressDialog.show();
    }

    private void setupRecommendedView(ViewGroup parent) {
        // Inflated against the list but not attached to it. reloadFriends hands it to
        // friendsAdapter through setMayKnowView only when recommendations exist.
        mayKnowView = LayoutInflater.from(getContext()).inflate(R.layout.recycler_view_recommended_friends, parent, false);
        recommendedRecyclerView = (RecyclerView) mayKnowView.findViewById(R.id.may_know_user);
        recommendedRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        recommendedAdapter = new RecommendedFriendsAdapter(getContext(), recommendedRecyclerView);
        recommendedRecyclerView.setAdapter(recommendedAdapter);
        recommendedAdapter.setOnRecommendedFriendsListener(recommendedListener);

        // Taps on the see-all link reach onClick with the id may_know_all.
        mayKnowView.findViewById(R.id.may_know_all).setOnClickListener(this);
    }

    protected void refreshFriendsList(boolean showProgress) {
        // A toast is requested only together with a visible spinner.
        refreshToastPending = showProgress;

        int count = profileManager.getContactListCount(getActivity());
        // Example: a stored count of 50 and a current count of 52 track an added contact and start
        // an import, even without a spinner.
        if (count > contactListCount) {
            StaticTracker.trackAddContactFromFriendListEvent(getContext());
        }

        progressBar.setVisibility((showProgress ? View.VISIBLE : View.GONE));

        // The import runs when the user asked for it or contacts were added, but not while a
        // may-know refresh is running. Its reply arrives as 101.
        if ((showProgress || count > contactListCount) && (profileManager != null) && !profileManager.isRefreshingMayKnowList()) {
            Log.d(logTag, "refreshFriendList()");
            profileManager.importContact(getActivity(), handler, 101);
        }
    }

    private Set<String> loadPendingInvitees(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key yields an empty string, which omitEmptyStrings turns into an empty set.
        // "a,,b" gives {a, b}.
        String inviteesString = prefs.getString("pending_invitee_phone_numbers", "");

        // Returns a mutable HashSet, which the fragment adds to in onActivityResult and prunes in
        // onDestroyView.
        return Sets.newHashSet(Splitter.on(",").omitEmptyStrings().split(inviteesString));
    }

    private void savePendingInvitees(Context context, Set<String> invitees) {
        // A null set is saved as an empty string, which clears the stored numbers.
        if (invitees == null) {
            invitees = new HashSet<>();
        }

        // The set's iteration order decides the order in the string; order does not matter when
        // the string is loaded again.
        String inviteesString = Joiner.on(",").skipNulls().join(invitees);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes in the background, so saving from onDestroyView does not block the main
        // thread on disk.
        prefs.edit().putString("pending_invitee_phone_numbers", inviteesString).apply();
    }

    private final RecommendedFriendsAdapter.OnRecommendedFriendsListener recommendedListener = new RecommendedFriendsAdapter.OnRecommendedFriendsListener() {
        @Override
        public void onUserItemClick(int position, int size, String username) {
            // A single-item strip always opens a chat. In both other branches, a click at position
            // equal to size opens the see-all screen. Example: with size 5, position 5 opens
            // see-all and position 2 opens a chat.
            if (size == 1) {
                openChatWithUser(username, "recommended_list");
            } else {
                if (size == 10) {
                    if (position == 10) {
                        StaticTracker.trackClickRecommendSeeAll(getActivity(), "see_all_icon");
                        Intent intent = new Intent(getContext(), RecommendedFriendsAllActivity.class);
                        startActivity(intent);
                    } else {
                        openChatWithUser(username, "recommended_list");
                    }
                } else {
                    if (position == size) {
                        StaticTracker.trackClickRecommendSeeAll(getActivity(), "see_all_icon");
                        Intent intent = new Intent(getContext(), RecommendedFriendsAllActivity.class);
                        startActivity(intent);
                    } else {
                        openChatWithUser(username, "recommended_list");
                    }
                }
            }
        }
    };

    /**
     * Helper method, shows the share sheet dialog, and starts a ShareManager intent for the requested application.
     */
    private void showShareSheet() {

        // A new dialog is built on every call and kept in shareSheetDialog.
        shareSheetDialog = new ShareSheetDialog(getActivity());
        shareSheetDialog.setOnItemClickListener(new ShareSheetDialog.OnItemClickListener() {
            @Override
            public void onShareItemClick(ResolveInfo resolveInfo) {
                // Every choice is tracked as "more", with no further details, before the chosen
                // app is launched.
                String shareOption = "more";
                StaticTracker.trackInvitation(getActivity().getApplicationContext(), shareOption, null, false);

                // The chosen app's package and activity name form an explicit component, so the
                // share intent goes straight to that app.
                ComponentName component = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                Intent intent = ShareManager.getInstance().getShareIntentFromComponent(component);
                startActivity(intent);
            }
        });

        // Show the dialog.
        shareSheetDialog.show();
    }
}
