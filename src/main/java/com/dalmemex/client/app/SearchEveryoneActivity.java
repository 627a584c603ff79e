/*
 * Runs a search screen that searches, as the user types, across four sources: local contact
 * profiles, group chats, SMS invitees from the profile manager, and a paged server-side user
 * search. All four feed one SearchEveryoneAdapter. Each text change fills the local and group
 * lists at once and asks for suggested invitations. It then either reuses a cached server result
 * for that query or posts a delayed message 102, which sends the SearchRequest. Every server reply
 * comes back through handleMessage, keyed by its message code. A null entry at the end of
 * globalResults stands for a progress row, which later steps remove. Invitee phone numbers with an
 * invite already sent are kept in default SharedPreferences as one comma-joined string.
 */
package com.dalmemex.client.app;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.app.info.ContactInfoActivity;
import com.dalmemex.client.app.share.ShareFriendsActivity;
import com.dalmemex.client.controller.Invitee;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.model.utils.ResponseParser;
import com.dalmemex.client.widget.FriendsAdapter;
import com.dalmemex.client.widget.SearchEveryoneAdapter;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.edge.request.GetUsersProfileRequest;
import com.dalmemex.edge.request.SearchRequest;
import com.dalmemex.edge.request.invitations.CreateInvitationRequest;
import com.dalmemex.edge.request.invitations.GetSuggestedInvitationsRequest;
import com.dalmemex.edge.response.NextResponse;
import com.dalmemex.edge.response.SearchResponse;
import com.dalmemex.edge.response.UserDataTemplate;
import com.dalmemex.edge.response.UserProfileResponse;
import com.dalmemex.edge.response.invitation.SuggestedInvitationsResponse;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.util.DalmemexStringUtils;
import com.dalmemex.util.CollectionUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;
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
 * Acts as its own text watcher, touch listener, editor-action listener, handler callback and
 * adapter listener. All UI events and network replies therefore meet in the same fields: query,
 * the four result lists, the two caches and nextResponse.
 */
public class SearchEveryoneActivity extends BaseActivity implements TextWatcher, View.OnTouchListener,
        TextView.OnEditorActionListener, MyHandler.Callback, SearchEveryoneAdapter.OnSearchEveryoneListener {

    /**
     * Log tag, taken from the runtime class name.
     */
    private String tag = getClass().getSimpleName();

    public static final String INVITEE_LIST = "invitee_list";

    /**
     * The trimmed, symbol-stripped search text, used as the key into both caches. It is null until
     * the first text change and empty after a clear. Case 100 drops server replies while it is
     * empty.
     */
    private String query;
    private SearchEveryoneAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout emptyView;

    private EditText searchEditText;
    private TextView stickyHeaderView;

    /**
     * Local profile matches, replaced by a new list from the profile manager on each non-empty
     * query.
     */
    private List<ProfileItem> localResults = new ArrayList<>();
    /**
     * The invitee rows the adapter returned for the current query, copied. Used only in the
     * empty/result visibility checks.
     */
    private List<FriendsAdapter.InviteeItem> phoneContactItems = new ArrayList<>();
    /**
     * Group chat matches, replaced on each non-empty query like localResults.
     */
    private List<ProfileItem> groupChatResults = new ArrayList<>();
    /**
     * Server search rows for the current query, built up page by page. A trailing null is the
     * progress placeholder that onTextChanged or onLoadMore adds and case 100 removes.
     */
    private List<SearchResponse.Data> globalResults = new ArrayList<>();
    /**
     * Every SMS invitee built from the last 109 reply, sorted. It is also the list the up-button
     * handler prunes pending numbers against.
     */
    private List<FriendsAdapter.InviteeItem> phoneContacts = new ArrayList<>();

    /**
     * Created last in onCreate. Carries the delayed search trigger 102 and is given to each
     * request so replies come back to handleMessage.
     */
    private Handler handler;

    /**
     * Modal dialog shown while a profile lookup for openUserChat runs. Case 101 dismisses it.
     */
    private ProgressDialog progressDialog;

    //cache for search result according to query.
    //if same query was made twice or more, then use data list in cache to update UI.
    private HashMap<String, List<SearchResponse.Data>> globalResultCache = new HashMap<>();

    //cache for nextResponse according to query.
    private HashMap<String, NextResponse> nextResponseCache = new HashMap<>();

    /**
     * Paging cursor from the last search reply, or restored from nextResponseCache on a cache hit.
     * onLoadMore reads its after value to decide whether another page exists.
     */
    private NextResponse nextResponse;
    private ProfileManager profileManager;
    /**
     * The invitee whose invite or resend button was tapped. It is held until request 108 returns
     * and then set back to null whatever the result.
     */
    private FriendsAdapter.Item selectedItem;
    /**
     * Phone numbers with an invite already sent, loaded from preferences in onCreate. Added to
     * when a share returns OK, and pruned and saved when the up button is pressed.
     */
    private Set<String> pendingInviteePhoneNumbers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_everyone);
        Toolbar toolbar = (Toolbar) findViewById(R.id.search_action_bar);
        stickyHeaderView = (TextView) findViewById(R.id.stickyHeader);
        recyclerView = (RecyclerView) findViewById(R.id.search_everyone_view);
        emptyView = (LinearLayout) findViewById(R.id.search_everyone_empty);
        searchEditText = (EditText) findViewById(R.id.search_text);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the RecyclerView and the sticky header view as well as the data. It
        // calls back into this activity through the listener set below for clicks and load-more.
        adapter = new SearchEveryoneAdapter(getBaseContext(), recyclerView, stickyHeaderView);
        recyclerView.setAdapter(adapter);

        adapter.setOnResultItemClickListener(this);

        searchEditText.addTextChangedListener(this);
        searchEditText.setOnEditorActionListener(this);
        searchEditText.setOnTouchListener(this);

        // A mutable set, so it can be added to and pruned later without copying.
        pendingInviteePhoneNumbers = getPendingInviteePhoneNumbers(this);
        profileManager = ((MainApplication) getApplication()).getProfileManager();
        // The activity is passed in as the callback, so each message sent to this handler ends up
        // in handleMessage.
        handler = new MyHandler(this);
    }

    /**
     * Sets both views. setEmptyViewVisible(v) therefore does the same as setResultsVisible(!v).
     * Callers pass matching conditions to both, and whichever runs last decides.
     */
    private void setEmptyViewVisible(boolean isVisible) {
        emptyView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Mirror of setEmptyViewVisible: true shows the list and hides the empty view.
     */
    private void setResultsVisible(boolean isVisible) {
        emptyView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Used when the query becomes empty, so that neither the list nor the "no results" view shows.
     */
    private void hideResults() {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Removes entries from the given list in place and returns that same list, not a copy.
     * Example: [me, A(mayKnow), B] becomes [B]. The mayKnow check runs first, so a mayKnow entry
     * is dropped even if it is not the current user.
     */
    private List<SearchResponse.Data> removeSelfAndKnownUsers(List<SearchResponse.Data> newSearchResult) {
        Iterator<SearchResponse.Data> iterator = newSearchResult.iterator();
        while (iterator.hasNext()) {
            SearchResponse.Data data = iterator.next();
            String userId = data.getId();
            // Read again for each entry. An entry that is not mayKnow is compared with the
            // signed-in user's id.
            String selfId = AccountManager.getInstance().getAccountInfo().getUserId();
            if (data.isMayKnowUser()) { // Known user
                iterator.remove();
            } else if (userId.equals(selfId)) { // Myself
                iterator.remove();
            }
        }
        return newSearchResult;
    }

    /**
     * The request codes used here (901 or 500) both lead onActivityResult to clear the caches and
     * rerun the current query.
     */
    private void startContactInfoActivity(int type, String jid, int requestCode) {
        Intent intent = new Intent(this, ContactInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", type);
        intent.putExtra("jid", jid);
        // Besides the chat type and jid, the "requery" flag is always passed as true.
        intent.putExtra("requery", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * position is an index into globalResults, with header rows already subtracted by
     * onResultItemClick. A locally known, non-empty profile opens straight away. Otherwise the
     * profile is fetched and case 101 opens the chat when the reply arrives.
     */
    private void openUserChat(int position) {
        SearchResponse.Data data = globalResults.get(position);
        String userId = data.getId();
        ProfileItem profile = profileManager.getProfile(userId, ProfileItem.UserIdType.userId);
        if (profile != null && !profile.isEmptyRecord()) {
            // Broadcast users get chat type 3 and others 0. A type-3 user not on the may-know list
            // gets the contact info screen instead of a chat.
            int chatType = (profile.isBroadcastUser()) ? 3 : 0;
            if (chatType == 3 && !profile.isMayKnowListUser()) {
                startContactInfoActivity(chatType, profile.chatId, 901);
            } else {
                NavigationUtils.startChatActivityForResult(this, profile.chatId, profile.host, chatType,
                        "global_search", 901);
            }
        } else {
            // Not cancelable, so the user waits for the lookup. Case 101 dismisses it on every
            // reply, even when offline.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.dialog_open_chat_room));
            progressDialog.setCancelable(false);
            progressDialog.show();

            List<String> userIdList = Arrays.asList(userId);
            // Looks up the single user by id. The reply comes back as message 101.
            GetUsersProfileRequest request = new GetUsersProfileRequest(handler, 101, userIdList,
                    GetUsersProfileRequest.LookUpMethod.userId);
            request.sendRequest();
        }
    }

    /**
     * Requests the suggested invitations when the contacts permission is granted.
     */
    private void requestSuggestedInvitations(boolean useCache) {
        // Without the permission no request is sent, and the phone-contact section is left as it
        // was.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            // The reply arrives as message 109. useCache is passed to the request unchanged.
            GetSuggestedInvitationsRequest request = new GetSuggestedInvitationsRequest(handler,
                    109, useCache);
            request.sendRequest();
        }
    }

    /**
     * Parses the stored comma-joined string. omitEmptyStrings turns a missing value, "" and stray
     * commas like "a,,b" into no entries, so an empty preference gives an empty set.
     */
    private Set<String> getPendingInviteePhoneNumbers(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String pendingInviteePhoneNumbers = prefs.getString("pending_invitee_phone_numbers", "");
        return Sets.newHashSet(Splitter.on(",").omitEmptyStrings().split(pendingInviteePhoneNumbers));
    }

    /**
     * A null set is saved as an empty string. The number order follows the HashSet, not the order
     * the numbers were added.
     */
    private void savePendingInviteePhoneNumbers(Context context, Set<String> phoneNumbers) {
        if (phoneNumbers == null) {
            phoneNumbers = new HashSet<>();
        }
        String pendingInviteePhoneNumbers = Joiner.on(",").skipNulls().join(phoneNumbers);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("pending_invitee_phone_numbers", pendingInviteePhoneNumbers)
                .apply();
    }

    /**
     * Builds the mutual-friends line, for example (["A","B"], 3) gives "Has A, B and 3 more
     * friends on Dalmemex", ([], 2) gives "Has 2 friends on Dalmemex", and (null, 0) gives "".
     */
    private String buildMutualFriendsText(List<String> commonFriendNames, int otherFriendsTotal) {
        List<String> mutualFriends = new ArrayList<>();
        if (commonFriendNames != null && commonFriendNames.size() > 0) {
            mutualFriends.addAll(commonFriendNames);
        }
        if (otherFriendsTotal > 0) {
            if (commonFriendNames == null || commonFriendNames.size() == 0) {
                mutualFriends.add(otherFriendsTotal + " friends");
            } else {
                mutualFriends.add(otherFriendsTotal + " more friends");
            }
        }
        int friendsCount = mutualFriends.size();
        if (friendsCount == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder("Has ");
        if (friendsCount == 1) {
            builder.append(mutualFriends.get(0));
        } else {
            int lastIndex = friendsCount - 1;
            // Takes out the last item so the rest can be comma-joined before " and ". For example,
            // (["A","B","C"], 0) gives "Has A, B and C on Dalmemex".
            String last = mutualFriends.remove(lastIndex);
            builder.append(Joiner.on(", ").join(mutualFriends)).append(" and ").append(last);
        }
        builder.append(" on Dalmemex");
        return builder.toString();
    }

    /**
     * Dispatches replies by message code. 101 is the single-profile lookup from openUserChat, 100
     * is a search page, 102 is the debounced search trigger, and 109 is the suggested-invitations
     * reply.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 101:
                // Each request reply carries an is_scs success flag and a JSON body string in its
                // bundle.
                Bundle data = msg.getData();
                // Dismissed before the network check, so the dialog closes on every 101 reply.
                DialogHelper.tryDismissDialog(progressDialog);
                // Connectivity is checked when the reply is handled. When offline only a toast is
                // shown and the reply is ignored.
                if (Network.isConnected(this)) {
                    if (data.getBoolean("is_scs")) {
                        String body = data.getString("body");
                        Map<String, UserProfileResponse> responseMap = null;
                        if (!TextUtils.isEmpty(body)) {
                            responseMap = ResponseParser.parseUsersProfileResponse(body);
                        }
                        if (responseMap != null) {
                            Set<String> keys = responseMap.keySet();
                            for (String key : keys) {
                                UserProfileResponse profileResponse = responseMap.get(key);
                                // Profiles without a chat object are skipped, and so are chats
                                // without both an id and a host.
                                if (profileResponse.getChat() == null) {
                                    continue;
                                }
                                String chatId = profileResponse.getChat().getId();
                                String host = profileResponse.getChat().getHost();
                                if (!TextUtils.isEmpty(chatId) && !TextUtils.isEmpty(host)) {
                                    // Mirrors openUserChat. A special user not on the may-know
                                    // list is first saved as a contact, then shown in contact info
                                    // with request code 500. continue skips opening a chat for
                                    // that profile.
                                    int chatType = (profileResponse.isSpecialUser()) ? 3 : 0;
                                    if (chatType == 3
                                            && !profileResponse.isMayKnowUser()) {
                                        ProfilesUtils.saveContactToDB(this, profileResponse);
                                        startContactInfoActivity(chatType, chatId, 500);
                                        continue;
                                    }
                                    NavigationUtils.startChatActivityForResult
                                            (this, chatId, host, chatType, "global_search",
                                                    901);
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.toast_network_unavailable), Toast.LENGTH_SHORT).show();
                }
                break;
            case 100:
                Log.d(tag, "EVENT_GET_GLOBAL_SEARCH_RESULT");
                data = msg.getData();
                SearchResponse response;
                if (Network.isConnected(this)) {
                    // A reply is dropped if the query was cleared meanwhile, for example by the
                    // clear button.
                    if (data.getBoolean("is_scs") && !query.isEmpty()) {
                        response = GsonHelper.fromJson(data.getString("body"), SearchResponse.class);
                        if (response != null) {
                            List<SearchResponse.Data> searchDataList = response.data;
                            if (searchDataList != null) {
                                adapter.setLoaded();

                                List<SearchResponse.Data> linkAccountList = new ArrayList<>();
                                List<SearchResponse.Data> newSearchResult;

                                //filter out those linkToAccount=false
                                List<SearchResponse.Data> tempDataList = new ArrayList<>(searchDataList);
                                for (SearchResponse.Data searchData : tempDataList) {
                                    if (searchData.isLinkToAccount())
                                        linkAccountList.add(searchData);
                                }


                                // A single entry is taken to be the progress placeholder added by
                                // onTextChanged, so this is the first page for the query. That
                                // page alone is cached under the query.
                                if (globalResults.size() == 1) {
                                    //remove the progress item when result is returned.
                                    globalResults.remove(globalResults.size() - 1);//remove the progressBar

                                    //also filter out myself and known users
                                    newSearchResult = removeSelfAndKnownUsers(linkAccountList);
                                    // newSearchResult is the filtered list itself, and it is both
                                    // appended here and stored in the cache.
                                    globalResults.addAll(newSearchResult);
                                    globalResultCache.put(query, newSearchResult);
                                    adapter.updateGlobalDataList(globalResults);

                                } else {
                                    newSearchResult = removeSelfAndKnownUsers(linkAccountList);

                                    // An empty list, or one whose last entry is not null, means a
                                    // new query, so old rows are dropped. A trailing null is the
                                    // placeholder added by onLoadMore, and removing it leaves the
                                    // earlier pages to append to.
                                    if (globalResults.isEmpty() || globalResults.get(globalResults.size() - 1) != null) {
                                        globalResults.clear();//remove the old cached result for new search word.
                                    } else {
                                        //only remove the progressBar in last item
                                        globalResults.remove(globalResults.size() - 1);
                                    }


                                    // The cache gets its own list holding every page so far.
                                    // Example: 20 rows plus the load-more null, with 15 new rows,
                                    // gives 35 shown and 35 cached.
                                    List<SearchResponse.Data> tempResultForCache = new ArrayList<>(globalResults);
                                    tempResultForCache.addAll(newSearchResult);

                                    globalResults.addAll(newSearchResult);//add new search result.
                                    globalResultCache.put(query, tempResultForCache);//cache query and result.
                                    adapter.updateGlobalDataList(globalResults);
                                }
                                // The empty view shows only when all four lists are empty. The
                                // next line makes the same choice for the results list.
                                setEmptyViewVisible(CollectionUtils.isEmpty(localResults) && CollectionUtils.isEmpty(phoneContactItems) && CollectionUtils.isEmpty(groupChatResults) && CollectionUtils.isEmpty(globalResults));
                                setResultsVisible(!CollectionUtils.isEmpty(localResults) || !CollectionUtils.isEmpty(phoneContactItems) || !CollectionUtils.isEmpty(groupChatResults) || !CollectionUtils.isEmpty(globalResults));
                                // The cursor is stored for onLoadMore and cached under the query
                                // so a later cache hit can keep paging.
                                nextResponse = response.getNext();
                                nextResponseCache.put(query, nextResponse);

                            }
                        } else {
                            // Body did not parse. Only visibility is refreshed, and globalResults
                            // is not touched.
                            setEmptyViewVisible(CollectionUtils.isEmpty(localResults) && CollectionUtils.isEmpty(phoneContactItems) && CollectionUtils.isEmpty(groupChatResults) && CollectionUtils.isEmpty(globalResults));
                            setResultsVisible(!CollectionUtils.isEmpty(localResults) || !CollectionUtils.isEmpty(phoneContactItems) || CollectionUtils.isEmpty(groupChatResults) == false || !CollectionUtils.isEmpty(globalResults));
                        }

                    } else {
                        //when query string is not empty we update the result views.
                        // Else means query is empty so the clear button is pressed. We do nothing at this time
                        if (!query.isEmpty()) {
                            // The request failed. Visibility is refreshed only while a query is
                            // still entered.
                            setEmptyViewVisible(CollectionUtils.isEmpty(localResults) && CollectionUtils.isEmpty(phoneContactItems) && CollectionUtils.isEmpty(groupChatResults) && CollectionUtils.isEmpty(globalResults));
                            setResultsVisible(!CollectionUtils.isEmpty(localResults) || !CollectionUtils.isEmpty(phoneContactItems) || !CollectionUtils.isEmpty(groupChatResults) || !CollectionUtils.isEmpty(globalResults));
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.toast_network_unavailable), Toast.LENGTH_SHORT).show();
                }

                break;

            // Runs 200 ms after the last text change, because each change removes any pending 102.
            // A request goes out only for the latest text, asking for 20 rows with an empty
            // cursor, which means the first page.
            case 102:
                if (query != null && !query.isEmpty()) {
                    SearchRequest request = new SearchRequest(handler, 100,
                            query, AccountManager.getInstance().getUserCountry(), 20, "");
                    request.sendRequest();
                }
                break;

            // Builds invitee rows from the profile manager's SMS invitees. Suggestion data from
            // the reply, when present, adds mutual-friend details. On failure or an unparsed body,
            // each invitee still appears with its raw number as description and zero mutual
            // friends.
            case 109:
                data = msg.getData();
                boolean success = data.getBoolean("is_scs", false);
                SuggestedInvitationsResponse invitationsResponse;
                List<FriendsAdapter.InviteeItem> inviteeItems = new ArrayList<>();
                Map<String, UserDataTemplate> userMap = null;
                Map<String, SuggestedInvitationsResponse.Data> suggestedPhoneNumberMap = new HashMap<>();
                if (success) {
                    invitationsResponse = GsonHelper.fromJson(data.getString("body", ""),
                            SuggestedInvitationsResponse.class);
                    if (invitationsResponse != null) {
                        userMap = invitationsResponse.refs.userMap;
                        // Keyed by phone number. If two suggestions share a number, the later one
                        // wins.
                        for (SuggestedInvitationsResponse.Data datum : invitationsResponse.data) {
                            suggestedPhoneNumberMap.put(datum.phoneNumber, datum);
                        }
                    }
                }
                // Invitees with an empty phone number are skipped below.
                List<Invitee> smsInvitees = profileManager.getSmsInvitees(this);
                for (Invitee invitee : smsInvitees) {
                    String phoneNumber = invitee.phoneNumber;
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        String description = invitee.rawNumber;
                        int numberOfMutualFriends = 0;
                        if (suggestedPhoneNumberMap.containsKey(phoneNumber)) {
                            SuggestedInvitationsResponse.Data suggestion = suggestedPhoneNumberMap.get(phoneNumber);
                            if (userMap != null && suggestion != null && suggestion.commonFriendUserIds != null) {
                                List<String> commonFriendNames = new ArrayList<>();
                                for (String userId : suggestion.commonFriendUserIds) {
                                    UserDataTemplate userDataTemplate = userMap.get(userId);
                                    if (userDataTemplate != null && !TextUtils.isEmpty(userDataTemplate.displayName)) {
                                        commonFriendNames.add(userDataTemplate.displayName);
                                    }
                                }
                                int commonFriendCount = commonFriendNames.size();
                                // Counts resolved names plus otherFriendsTotal. Example: two
                                // common friend ids with only "A" resolved and otherFriendsTotal 3
                                // gives 4, shown as "Has A and 3 more friends on Dalmemex".
                                numberOfMutualFriends = commonFriendCount + suggestion.otherFriendsTotal;
                                description = buildMutualFriendsText(commonFriendNames, suggestion.otherFriendsTotal);
                            }
                            // The suggestion is used once. A later invitee with the same number
                            // keeps its raw number and a count of zero.
                            suggestedPhoneNumberMap.remove(phoneNumber);
                        }
                        // Marks invitees whose number already had an invite sent, so the row can
                        // show that state.
                        boolean pending = pendingInviteePhoneNumbers.contains(invitee.phoneNumber);
                        FriendsAdapter.InviteeItem inviteeItem = new FriendsAdapter.InviteeItem(invitee.phoneNumber,
                                invitee.name, description, numberOfMutualFriends, pending);
                        inviteeItems.add(inviteeItem);
                    }
                }
                // Uses InviteeItem's natural ordering.
                Collections.sort(inviteeItems);
                // Refills the same list object rather than replacing it, so the up-button pruning
                // always reads the latest invitee list.
                if (!phoneContacts.isEmpty()) {
                    phoneContacts.clear();
                }
                phoneContacts.addAll(inviteeItems);
                // The adapter takes the full list plus the current query and returns the rows it
                // keeps. A copy of those rows is stored for the visibility checks.
                phoneContactItems = new ArrayList<>(adapter.setPhoneContactList(phoneContacts, query));
                break;
        }
    }

    /**
     * position is the adapter position and localNameList is the adapter's list of non-global rows.
     * localSize and phoneContactSize are the counts used to tell the sections apart. Global rows
     * come after localNameList.
     */
    @Override
    public void onResultItemClick(View view, int position, List<Object> localNameList,
                                  int localSize, int phoneContactSize, int groupSize) {
        switch (view.getId()) {
            case R.id.btn_invite:
            case R.id.btn_resend:
                // Invite and resend both open the share screen. The tapped item is kept so the
                // result for request 108 can mark it pending.
                FriendsAdapter.InviteeItem item = ((FriendsAdapter.InviteeItem) localNameList.get(position));
                startActivityForResult(ShareFriendsActivity.newIntent(this, item.pending, item.name,
                        new String[]{item.phoneNumber}), 108);
                selectedItem = item;
                break;
            default:
                if (!CollectionUtils.isEmpty(localNameList)) {
                    if (position < localNameList.size()) {
                        // Rows in the phone-contact range do nothing on a row click. Example:
                        // localSize 0, phoneContactSize 5 ignores positions 1 to 4. localSize 3,
                        // phoneContactSize 5 ignores positions 4 to 7.
                        if ((localSize == 0 && phoneContactSize != 0 && position > 0 && position < phoneContactSize) ||
                                (localSize != 0 && phoneContactSize != 0 && position > localSize && position < localSize + phoneContactSize)) {
                            return;
                        }
                        ProfileItem profileItem = (ProfileItem) localNameList.get(position);
                        int chatType;
                        if (profileItem.isBroadcastUser()) {
                            chatType = 3;
                        } else {
                            // Non-broadcast rows get type 0 only when 0 < position < localSize,
                            // and type 1 otherwise. With localSize 3, positions 1 and 2 give 0 and
                            // position 3 gives 1.
                            chatType = (localSize == 0 || position <= 0 || position >= localSize) ?
                                    1 : 0;
                        }

                        // Type 0 and type 1 chats start without a result. A type-3 user on the
                        // may-know list opens for result 901. A type-3 user not on that list gets
                        // contact info for 500.
                        if (chatType == 3 && !profileItem.isMayKnowListUser()) {
                            startContactInfoActivity(chatType, profileItem.chatId, 500);
                        } else if (chatType == 0 || chatType == 1) {
                            NavigationUtils.startChatActivity(this, profileItem.chatId, profileItem.host,
                                    chatType, "global_search");
                        } else {
                            NavigationUtils.startChatActivityForResult(this, profileItem.chatId, profileItem.host,
                                    chatType, "global_search", 901);
                        }
                        return;
                    } else {//for global search result
                        // Skips all local rows and one more row. Example: 10 local rows and
                        // position 12 opens globalResults[1].
                        int pos = position - localNameList.size() - 1;
                        openUserChat(pos);
                        return;
                    }

                } else {//for global search result
                    // With no local rows, only the one leading row is subtracted.
                    int pos = position - 1;
                    openUserChat(pos);
                }
        }
    }

    /**
     * Called by the adapter for more server rows. The cursor must be non-empty, not "0", and a
     * multiple of the page size of 20. So "40" loads the next page, while "35" means the last page
     * was short and paging stops.
     */
    @Override
    public void onLoadMore() {
        Log.d(tag, "onLoadMore()");
        if (nextResponse != null &&
                !TextUtils.isEmpty(nextResponse.getAfter()) &&
                !nextResponse.getAfter().equals("0") &&
                Integer.valueOf(nextResponse.getAfter()) % 20 == 0) {
            //add a progress item at the end of the global results
            globalResults.add(null);
            adapter.updateGlobalDataList(globalResults);

            if (query != null && !query.isEmpty()) {
                SearchRequest request = new SearchRequest(handler, 100,
                        query, AccountManager.getInstance().getUserCountry(), 20, nextResponse.getAfter());
                request.sendRequest();
            }
        }
    }

    /**
     * Treats a finger-up on the right compound drawable (drawable index 2) as the clear button. It
     * returns false so the EditText still handles the touch normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP) {

            if (searchEditText.getCompoundDrawables()[2] != null) {

                // The hit zone starts at the field's right edge minus the drawable width and a
                // 16dp margin, and getRawX is compared against that value.
                int rightDrawableBound = (int) (searchEditText.getRight()
                        - searchEditText.getCompoundDrawables()[2].getBounds().width() - getResources().getDimension(R.dimen.margin_16dp));

                if (event.getRawX() >= rightDrawableBound) {
                    // The pending search is cancelled and query emptied before setText. Any reply
                    // still in flight is then dropped by case 100. setText also fires
                    // onTextChanged with empty text.
                    handler.removeMessages(102);
                    query = "";
                    searchEditText.setText("");
                    hideResults();
                }
            }
        }

        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Applies each text change. Empty text hides everything. Other text refills the local and
     * group lists, asks for invitations and then either uses the cache or schedules a server
     * search.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String tempQuery = s.toString().trim();
        // Symbols are removed after trimming, so input made only of symbols becomes empty and
        // takes the clear branch.
        tempQuery = DalmemexStringUtils.ignoreSymbol(tempQuery);

        // Debounce: each keystroke cancels the search scheduled by the previous one.
        handler.removeMessages(102);

        if (tempQuery.length() == 0) {
            query = tempQuery;
            stickyHeaderView.setVisibility(View.GONE);
            hideResults();
            // Removing the compound drawables also disables the clear-button check in onTouch
            // until a drawable is set again.
            searchEditText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            // Lists from the previous query are reset before this query's results are loaded.
            CollectionUtils.resetList(localResults);
            CollectionUtils.resetList(phoneContactItems);
            CollectionUtils.resetList(groupChatResults);
            CollectionUtils.resetList(globalResults);
            query = tempQuery;
            localResults = profileManager.getSearchEveryoneResult(this, query);
            adapter.updateLocalDataList(localResults);

            groupChatResults = profileManager.getSearchGroupChatResult(this, query);
            adapter.updateGroupList(groupChatResults);

            // useCache is true here, unlike a forced refresh. The 109 reply rebuilds the invitee
            // rows for the new query.
            requestSuggestedInvitations(true);

            if (!TextUtils.isEmpty(query)) {
                // The progress placeholder is shown at once while the server search is pending.
                globalResults.add(null);
                adapter.updateGlobalDataList(globalResults);

                setResultsVisible(true);

                // check if search result has been cached
                if (!globalResultCache.isEmpty()) {
                    // On a cache hit, no request is sent. The cached rows and their cursor are
                    // restored, so load-more goes on from where that query left off.
                    if (globalResultCache.keySet().contains(query)) {
                        //on a cache hit, remove the progress item added above
                        //so it is not shown together with the cached result.
                        globalResults.remove(globalResults.size() - 1);//remove the progressBar

                        globalResults.addAll(globalResultCache.get(query));
                        adapter.updateGlobalDataList(globalResults);
                        setEmptyViewVisible(CollectionUtils.isEmpty(localResults) && CollectionUtils.isEmpty(phoneContactItems) && CollectionUtils.isEmpty(groupChatResults) && CollectionUtils.isEmpty(globalResults));
                        setResultsVisible(!(CollectionUtils.isEmpty(localResults) && CollectionUtils.isEmpty(phoneContactItems) && CollectionUtils.isEmpty(groupChatResults) && CollectionUtils.isEmpty(globalResults)));
                        nextResponse = nextResponseCache.get(query);
                    } else
                        handler.sendEmptyMessageDelayed(102, 200);
                } else {
                    handler.sendEmptyMessageDelayed(102, 200);
                }
            } else {
                setEmptyViewVisible(true);
            }
            ViewUtils.setClearButtonWith70Opacity(this, searchEditText, false, "");
            // Keeps the cursor at the end of the text.
            searchEditText.setSelection(searchEditText.getText().length());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every change, including the setText calls made in onTouch and
        // onActivityResult.
        adapter.setLoaded();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 901:
            case 500:
                // For the chat and contact-info codes, result codes RESULT_OK, 11 and 10 clear
                // both caches and rerun the current query.
                if (resultCode == RESULT_OK || resultCode == 11 || resultCode == 10) {
                    globalResultCache.clear();
                    nextResponseCache.clear();
                    // query is saved first because setText("") sets it to "". Setting it back
                    // fires onTextChanged again, which misses the emptied cache and fetches fresh
                    // results.
                    String temp = query;
                    searchEditText.setText("");
                    searchEditText.setText(temp);
                }
                break;
            case 108:
                if (resultCode == RESULT_OK) {
                    // Runs after the share screen for an invite or resend returns OK. The row
                    // object is changed in place, and onResume, which runs after onActivityResult,
                    // redraws it.
                    if (selectedItem != null && selectedItem instanceof FriendsAdapter.InviteeItem) {
                        FriendsAdapter.InviteeItem item = (FriendsAdapter.InviteeItem) selectedItem;
                        item.setPending(true);
                        item.setDescription(getString(R.string.waiting_for_someone, item.name));
                        // The invitation is created only once per number. A resend to a number
                        // already pending does not create another one. The request gets a null
                        // handler, so no reply is handled.
                        if (!pendingInviteePhoneNumbers.contains(item.phoneNumber)) {
                            pendingInviteePhoneNumbers.add(item.phoneNumber);
                            CreateInvitationRequest request = new CreateInvitationRequest(null, item.phoneNumber);
                            request.sendRequest();
                        }
                    }
                }
                selectedItem = null;
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean res = false;
        // The search key only hides the keyboard and consumes the event, because searching already
        // happens as the user types.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            ViewUtils.hideKeyboard(searchEditText);
            res = true;
        }
        return res;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws all rows so changes made while away, such as a row marked pending in
        // onActivityResult, are shown.
        adapter.notifyDataSetChanged();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard so it does not stay open over the next screen.
        ViewUtils.hideKeyboard(searchEditText);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(tag, "onDestroy()");
        super.onDestroy();

        // Both caches are emptied on destroy.
        globalResultCache.clear();
        nextResponseCache.clear();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation also clears the caches, prunes the pending set and saves it. In this
            // class the pending set is written to preferences only here.
            case android.R.id.home:
            case R.id.homeAsUp:
                Log.d(tag, "BackPressed");
                onBackPressed();
                globalResultCache.clear();
                nextResponseCache.clear();
                // Drop the pending invitees that are no longer among the fetched phone contacts.
                if (phoneContacts != null && phoneContacts.size() > 0) {
                    // One probe item is reused, with only its phoneNumber set. contains then
                    // relies on InviteeItem's equals to match rows by that field.
                    FriendsAdapter.InviteeItem target = new FriendsAdapter.InviteeItem();
                    Iterator<String> pendingInviteePhoneNumbersIterator = pendingInviteePhoneNumbers.iterator();
                    while (pendingInviteePhoneNumbersIterator.hasNext()) {
                        String phoneNumber = pendingInviteePhoneNumbersIterator.next();
                        target.phoneNumber = phoneNumber;
                        if (!phoneContacts.contains(target)) {
                            pendingInviteePhoneNumbersIterator.remove();
                        }
                    }
                }
                // Saved even when nothing was pruned, which also persists numbers added in
                // onActivityResult.
                savePendingInviteePhoneNumbers(this, pendingInviteePhoneNumbers);
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
