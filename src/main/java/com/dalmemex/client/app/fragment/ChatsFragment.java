/*
 * Shows the chat list tab and keeps it current. A LobbyCursorAdapter is filled from a
 * chats-with-preview query. Nearly all list work goes through handleMessage. The content observer
 * and onRefreshUI post MSG_REFRESH_LIST, which closes the previous cursor, queries a new one and
 * updates the empty-state layout. onPause posts a delayed MSG_CLOSE_CURSOR. The observer is
 * registered in onResume and unregistered in onPause. Tapping a type 3 chat with no cached profile
 * sends a profile request, and its reply comes back as MSG_PROFILES_LOADED. selectedChatId links
 * the long-press context menu to the clear-chat dialog.
 */
package com.dalmemex.client.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.app.base.fragment.tab.BaseTabListFragment;
import com.dalmemex.client.app.contact.SelectContactActivityRevamp;
import com.dalmemex.client.app.info.ContactInfoActivity;
import com.dalmemex.client.app.info.GroupInfoActivity;
import com.dalmemex.client.app.login.RegistrationActivity;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.model.utils.ResponseParser;
import com.dalmemex.client.widget.LobbyCursorAdapter;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.edge.request.GetUsersProfileRequest;
import com.dalmemex.edge.response.UserProfileResponse;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.MediaContract;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ChatsFragment extends BaseTabListFragment implements
        View.OnClickListener,
        MyHandler.Callback,
        OnLastSeenUpdatedListener,
        ProfileManager.Callback {

    /**
     * Uses the runtime class name, so a subclass logs under its own name.
     */
    private String logTag = getClass().getSimpleName();

    private RelativeLayout emptyChatLayout;

    private LobbyCursorAdapter chatAdapter;

    private MenuItem searchMenuItem;

    private ProfileManager profileManager;

    private ProgressDialog progressDialog;

    /**
     * The message codes handled in handleMessage. Each kind has its own value, so removeMessages
     * can cancel one kind without touching the others.
     */
    private final int MSG_REFRESH_LIST = 100;
    private final int MSG_CLOSE_CURSOR = 101;
    private final int MSG_PROFILES_LOADED = 102;

    /**
     * Projection shared by onCreateContextMenu, which reads only "type", and openChatInfo, which
     * reads both columns.
     */
    private final String[] chatQueryColumns = {"type", "jid"};

    /**
     * Row id of the last long-pressed chat, set in onCreateContextMenu. It is reset to -1 after
     * opening chat info, but it is kept after choosing clear, because the dialog reads it only
     * when OK is pressed.
     */
    private long selectedChatId;

    /**
     * Delivers messages to handleMessage through MyHandler.Callback. It is also the observer's
     * handler and the target of onLastSeenUpdated's post, so all three run their work on this
     * handler's thread.
     */
    private final MyHandler handler = new MyHandler(this);

    /**
     * Cache cursor for async refresh
     */
    private WeakReference<Cursor> cursorRef;

    /**
     * Observe changes to schedule query task
     */
    private ChatsObserver chatsObserver = new ChatsObserver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registers this fragment with the application's ProfileManager so it receives
        // onLastSeenUpdated and onContactListRefreshed.
        profileManager = ((MainApplication)getActivity().getApplication()).getProfileManager();
        profileManager.registerCallback(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_lobby, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = getListView();
        emptyChatLayout = (RelativeLayout) view.findViewById(R.id.empty_chat_layout);
        TextView startChatButton = (TextView) view.findViewById(R.id.btn_start_chat);
        startChatButton.setOnClickListener(this);
        // Makes a long press on a row call onCreateContextMenu, with an AdapterContextMenuInfo
        // that carries the row id.
        registerForContextMenu(listView);
    }

    @Override
    public void onResume() {
        super.onResume();
        ServiceManager serviceManager = MainApplication.getServiceManager(getContext());
        // Hands the current activity to the service manager and clears its notifications each time
        // the tab resumes.
        serviceManager.setActivity(getActivity());
        if (serviceManager.mAdapter != null) serviceManager.mAdapter.clearAllNotifications();

        // The true flag also reports changes on URIs below the chats URI, so any chat row change
        // leads to scheduleListRefresh.
        getContext().getContentResolver().registerContentObserver(ChatsContract.Chats.CONTENT_URI, true, chatsObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Collapses an expanded search view so the tab does not come back in search mode.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        MainApplication.getServiceManager(getContext()).clearActivity(getActivity());

        getContext().getContentResolver().unregisterContentObserver(chatsObserver);

        // Cancels a pending refresh and schedules the cursor close 1000 ms later. A refresh posted
        // through scheduleListRefresh within that time removes the close message, so a quick
        // return keeps the current cursor.
        handler.removeMessages(MSG_REFRESH_LIST);
        handler.removeMessages(MSG_CLOSE_CURSOR);
        handler.sendEmptyMessageDelayed(MSG_CLOSE_CURSOR, 1000L);
    }

    @Override
    public void onRefreshUI(boolean shouldRefresh) {
        // A refresh is queued only when the caller asks for one; false does nothing.
        if (shouldRefresh) {
            scheduleListRefresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "onDestroy()");
        DialogHelper.tryDismissDialog(progressDialog);
        // Releases the last tracked cursor if it is still reachable.
        closeCursor();
    }

    @Override
    public void onClick(View v) {
        // Shared by the empty-state button, set in onViewCreated, and the toolbar search field,
        // set in onCreateOptionsMenu.
        switch (v.getId()) {
            case R.id.btn_start_chat:
                getTabActivity().goToPage(NavigationUtils.MainNavigation.friends);
                break;
            case R.id.tab_search:
                NavigationUtils.startSearchPage(getActivity());
                break;
        }
    }

    private Cursor queryChatsCursor() {
        return ChatsUtils.getChatsWithPreview(getActivity().getApplicationContext());
    }

    @Override
    public void onLastSeenUpdated(final List<String> jids) {
        // need to run on UI thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isResumed() && getUserVisibleHint()) {
                    if (chatAdapter != null) {
                        chatAdapter.setOnlineJidList(jids);
                        chatAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    @Override
    public void onContactListRefreshed() {
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Removes items left by other tabs before this tab's menu is inflated.
        menu.clear();

        int height = Toolbar.LayoutParams.WRAP_CONTENT;
        int width = Toolbar.LayoutParams.MATCH_PARENT;

        Toolbar.LayoutParams params = new Toolbar.LayoutParams(width, height);
        // The search field fills the toolbar width, with 8 dp on the left and 16 dp on the right
        // converted to pixels.
        params.setMargins(ViewUtils.dpToPx(getContext(), 8), 0, ViewUtils.dpToPx(getContext(), 16), 0);

        // This is a plain EditText in the activity layout, not a SearchView. Clicking it opens the
        // search page through onClick.
        EditText searchButton = ((EditText)  getActivity().findViewById(R.id.tab_search));
        searchButton.setLayoutParams(params);
        searchButton.setHint(R.string.search_everyone_hint);
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(this);

        inflater.inflate(R.menu.chat_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.new_chat:
                // A user who is not valid gets the phone activation dialog instead of the contacts
                // permission request.
                if (!AccountManager.getInstance().isValidUser()) {
                    showPhoneActivationDialog();
                } else {
                    // The contacts request code together with R.id.new_chat is what both
                    // permission callbacks match on before acting.
                    checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_ACCESS_CONTACT, R.id.new_chat);
                }
                break;
        }
        // The super result is returned even after new_chat has been handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        final AdapterView.AdapterContextMenuInfo ci = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // ci.id is the adapter's row id, which is used as the chat's _id both here and in
        // openChatInfo.
        selectedChatId = ci.id;

        int type = -1;
        // Get Chat Type
        Cursor cursor = ChatsUtils.getChatCursor(getActivity(), ci.id, chatQueryColumns);
        // If the row is missing, type stays -1 and the menu falls to the contact-info branch.
        if (cursor.moveToFirst()) {
            type = cursor.getInt(cursor.getColumnIndex("type"));
        }
        cursor.close();

        if (type == ChatsContract.Chats.TYPE_MULTIPLE_USERS_CHAT) {
            // String resource ids serve as both title and item id, so onContextItemSelected can
            // switch on the same constants. Info items go in group 0 and clear goes in group 1.
            menu.add(0, R.string.action_group_info, 1, R.string.action_group_info);
            menu.add(1, R.string.clear_chat_desc, 2, R.string.clear_chat_desc);
        } else {
            menu.add(0, R.string.action_contact_info, 1, R.string.action_contact_info);
            menu.add(1, R.string.clear_chat_desc, 2, R.string.clear_chat_desc);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.string.action_contact_info:
            case R.string.action_group_info:
                // Both info items call the same method, because openChatInfo itself picks the
                // group or contact screen from the chat type.
                openChatInfo(selectedChatId);
                selectedChatId = -1;
                break;
            case R.string.clear_chat_desc:
                // Only opens a confirmation. The delete runs from the dialog's OK button, using
                // selectedChatId as it is at that moment.
                showGroupExitDialog();
                break;
            default:
                result = false;
                break;
        }
        return result;
    }


    /**
     * Requires the menu to contain R.id.search_view, since searchMenuItem is used without a null
     * check.
     */
    protected void setupSearchView(final Menu menu) {
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(
                Context.SEARCH_SERVICE);

        // Set up the SearchView in the Toolbar's menu Item so we can change
        // its hint string for chat
        searchMenuItem = menu.findItem(R.id.search_view);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_friend_hint));
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(getActivity().getComponentName()));
        SearchView.SearchAutoComplete txtSearch = ((SearchView.SearchAutoComplete) searchView
                .findViewById(R.id.search_src_text));
        txtSearch.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        txtSearch.setTextColor(Color.WHITE);
        ImageView iconImg = ((ImageView) searchView.findViewById(R.id.search_mag_icon));
        iconImg.setImageResource(R.drawable.ic_action_search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d(logTag, "onQueryTextChange() = ", newText);
                // Each change of query text filters the adapter. Returning true marks the change
                // as handled.
                chatAdapter.getFilter().filter(newText);
                return true;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On any focus change of a view with id search_view, the other items are shown
                // again and the action view collapses. The search click listener below hides them.
                if (v.getId() == R.id.search_view) {
                    setMenuItemsVisible(menu, searchMenuItem, true);
                    if (searchMenuItem.isActionViewExpanded()) {
                        searchMenuItem.collapseActionView();
                    }
                }

            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenuItemsVisible(menu, searchMenuItem, false);
            }
        });
    }

    private void setMenuItemsVisible(Menu menu, MenuItem itemToKeepVisible, boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Compares by identity, so only the item passed in is left as it is.
            if (item != itemToKeepVisible) {
                item.setVisible(visible);
            }
        }
    }

    protected void showGroupExitDialog() {
        // Confirms clearing the selected chat. Because the dialog is not cancelable, the user has
        // to choose cancel or OK.
        DialogHelper.getAlertBuilder(getContext())
                .setTitle(R.string.clear_chat_desc)
                .setMessage(R.string.dialog_clear_chat_message)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteChatData(selectedChatId);
                    }
                })
                .create().show();
    }


    private void deleteChatData(long chatId) {
        ContentResolver resolver = getContext().getContentResolver();

        // For chatId 42 the selections are "_id=42" for the chat and "chat_id=42" for messages and
        // media.
        String chatIdSelection = "_id=" + chatId;
        String messagesSelection = "chat_id=" + chatId;
        String mediaSelection = "chat_id=" + chatId;

        // Media rows are deleted first, then messages, then the chat row itself.
        resolver.delete(MediaContract.MessageMedia.CONTENT_URI, mediaSelection, null);
        resolver.delete(ChatsContract.Messages.CONTENT_URI, messagesSelection, null);
        resolver.delete(ChatsContract.Chats.CONTENT_URI, chatIdSelection, null);
    }

    private void showPhoneActivationDialog() {
        DialogHelper.getAlertBuilder(getActivity())
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(R.string.enable)
                .setMessage(R.string.activate_phone_number_function)
                .setPositiveButton(R.string.enable_new,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens registration with ACTION_ADD_PHONE_NUMBER_ONLY as the
                                // "action" extra.
                                Intent intent = new Intent(getActivity(), RegistrationActivity.class);
                                intent.putExtra("action", RegistrationActivity.ACTION_ADD_PHONE_NUMBER_ONLY);
                                startActivity(intent);
                            }
                        }
                )
                .setNegativeButton(R.string.later, null)
                .create().show();
    }

    /**
     * open chat info activity
     *
     * @param id row id of the chat
     */
    private void openChatInfo(long id) {
        int chatType = -1;
        String jid = null;

        // If the cursor is null or has no row, chatType stays -1 and jid stays null, so the check
        // below opens nothing.
        Cursor cursor = getActivity().getApplicationContext().getContentResolver().query(ChatsContract.Chats.CONTENT_URI, chatQueryColumns, "_id=" + id, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                chatType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                jid = cursor.getString(cursor.getColumnIndexOrThrow("jid"));
            }
            cursor.close();
        }

        // Opens only when the row was found with a non-empty jid. A group chat maps to group info
        // and any other type to contact info.
        if (!TextUtils.isEmpty(jid) && chatType >= 0) {

            Class<?> cls = ChatsContract.Chats.TYPE_MULTIPLE_USERS_CHAT == chatType ? GroupInfoActivity.class : ContactInfoActivity.class;

            Intent intent = new Intent(getActivity().getApplicationContext(), cls);
            intent.putExtra("jid", jid);
            intent.putExtra("type", chatType);
            startActivity(intent);
        }
    }

    @Override
    public void onListItemClick(ListView l, final View v, int position, final long id) {
        int type = -1;
        String jid = null;

        // A null projection returns all columns, but only type and jid are read.
        Cursor cursor = getActivity().getApplicationContext().getContentResolver().query(ChatsContract.Chats.CONTENT_URI, null, "_id=" + id, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                jid = cursor.getString(cursor.getColumnIndexOrThrow("jid"));
            }
            cursor.close();
        }

        // If dalmemex team chat with no profile info, fetch from server
        ProfileItem dalmemexTeamProfile = profileManager.getProfile(ProfilesUtils.getDalmemexIdByJid(getContext(), jid), ProfileItem.UserIdType.userId);

        // type 3 is a special user chat
        if (type == 3) {
            // A cached, non-empty profile opens the chat directly. Otherwise, when online, a
            // non-cancelable progress dialog is shown until MSG_PROFILES_LOADED dismisses it. When
            // offline, a toast is shown.
            if (dalmemexTeamProfile != null && !dalmemexTeamProfile.isEmptyRecord()) {
                NavigationUtils.startChatActivity(getActivity(), jid, null, type, "chat_list");
            } else if (Network.isConnected(getContext())) {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getString(R.string.dialog_open_chat_room));
                progressDialog.setCancelable(false);
                progressDialog.show();

                List<String> dalmemexIds = Arrays.asList(ProfilesUtils.getDalmemexIdByJid(getContext(), jid));
                // The reply is posted to handler as MSG_PROFILES_LOADED, with the "chat_list"
                // Params in msg.obj.
                new GetUsersProfileRequest(handler, MSG_PROFILES_LOADED, dalmemexIds, GetUsersProfileRequest.LookUpMethod.userId,
                                            new GetUsersProfileRequest.Params("chat_list")).sendRequest();
            } else {
                Toast.makeText(getContext(), R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
            }
        } else if (type >= 0 && !TextUtils.isEmpty(jid)) {
            // Other types open only when the row was found and its jid is not empty.
            NavigationUtils.startChatActivity(getActivity(), jid, null, type, "chat_list");
        }
    }

    /**
     * Drops any pending refresh or close-cursor message and posts an immediate list refresh.
     */
    private void scheduleListRefresh() {
        Log.d(logTag, "postRefreshList()");
        // Removing the close message keeps a pending close from running after this refresh.
        // Removing the earlier refresh merges a burst of changes into one query: three observer
        // calls before the handler runs leave a single MSG_REFRESH_LIST.
        handler.removeMessages(MSG_CLOSE_CURSOR);
        handler.removeMessages(MSG_REFRESH_LIST);
        handler.sendEmptyMessage(MSG_REFRESH_LIST);
    }

    private void closeCursor() {
        if (cursorRef != null) {
            Cursor oldCursor = cursorRef.get();
            if (oldCursor != null) {
                oldCursor.close();
            }
            // Clearing the reference makes a second call do nothing.
            cursorRef = null;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Applies to every message kind, including profile replies and cursor closes.
        if (isDetached() || !isVisible()) {
            return;
        }
        switch (msg.what) {
            case MSG_REFRESH_LIST: {
                Log.d(logTag, "case MSG_ID_REFRESH_LIST");
                // The previous cursor is closed here, before the new query, and changeCursor then
                // gets the new cursor with false.
                closeCursor();

                Cursor c = queryChatsCursor();

                if (c != null) {
                    if (chatAdapter != null) {
                        chatAdapter.changeCursor(c, false);
                        chatAdapter.notifyDataSetChanged();
                    } else {
                        // The first successful refresh creates the adapter with the application
                        // context and attaches it to the list.
                        chatAdapter = new LobbyCursorAdapter(getActivity().getApplicationContext(), c);
                        getListView().setAdapter(chatAdapter);
                    }

                    // Only the newest cursor is tracked, and it is what closeCursor releases
                    // later.
                    cursorRef = new WeakReference<Cursor>(c);
                }

                // Empty-state rule: with 0 rows it is shown, with 2 or more rows it is hidden, and
                // with exactly 1 row it is shown only when isDalmemexTeamIfOnlyOneItem() is true.
                if (emptyChatLayout != null && chatAdapter != null) {
                    if (chatAdapter.getAdapterSize() == 1) {
                        emptyChatLayout.setVisibility(chatAdapter.isDalmemexTeamIfOnlyOneItem() ? View.VISIBLE : View.GONE);
                    } else if (chatAdapter.getAdapterSize() == 0){
                        emptyChatLayout.setVisibility(View.VISIBLE);
                    } else {
                        emptyChatLayout.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case MSG_CLOSE_CURSOR: {
                Log.d(logTag, "case EVENT_CLOSE_CURSOR");
                closeCursor();
                break;
            }
            case MSG_PROFILES_LOADED: {
                Bundle data  = msg.getData();
                GetUsersProfileRequest.Params params = (GetUsersProfileRequest.Params) msg.obj;
                // The dialog is dismissed before the result is checked, so a failed reply only
                // closes it.
                DialogHelper.tryDismissDialog(progressDialog);
                // The reply bundle carries a boolean under "is_scs" and the response text under
                // "body". An empty body leaves profileData null, and nothing opens.
                boolean isSuccess = data.getBoolean("is_scs");
                if (isSuccess) {
                    String response = data.getString("body");
                    Map<String, UserProfileResponse> profileData = null;
                    if(!TextUtils.isEmpty(response)) {
                        profileData = ResponseParser.parseUsersProfileResponse(response);
                    }

                    if (profileData != null) {
                        // Every returned profile that has both a chat id and a host opens a chat.
                        for (String dalmemexID : profileData.keySet()) {
                            UserProfileResponse profileResponse = profileData.get(dalmemexID);

                            if (profileResponse.getChat() != null) {
                                String jid = profileResponse.getChat().getId();
                                String host = profileResponse.getChat().getHost();
                                if (!TextUtils.isEmpty(jid) && !TextUtils.isEmpty(host)) {
                                    int chatType;
                                    if (profileResponse.isSpecialUser()) {
                                        // Special users get type 3, the same value onListItemClick
                                        // checks for.
                                        chatType = 3;
                                    } else {
                                        chatType = 0;
                                    }

                                    if (chatType == 3) {
                                        // A type 3 profile is saved before its chat opens, and it
                                        // opens without a host. Other chats pass the host.
                                        ProfilesUtils.saveContactToDB(getContext(), profileResponse);
                                        NavigationUtils.startChatActivity(getActivity(), jid, null, chatType, "chat_list");
                                    } else {
                                        NavigationUtils.startChatActivity(getActivity(), jid, host, chatType, "chat_list");
                                    }
                                }
                            }
                        }
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionGranted(int permissionRequested, int resourceId) {
        switch (permissionRequested) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_ACCESS_CONTACT:
                // Only the contacts request tied to R.id.new_chat opens the contact picker, with
                // "action" set to 1.
                if (resourceId == R.id.new_chat) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), SelectContactActivityRevamp.class);
                    intent.putExtra("action", 1);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionFailed(int permissionRequested, int resourceId) {
        switch (permissionRequested) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_ACCESS_CONTACT:
                if (resourceId == R.id.new_chat) {
                    // Denial for the new-chat request shows a toast, and nothing else happens.
                    Toast.makeText(getActivity(), getString(R.string.permission_denied_create_chat), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Turns every change notification into scheduleListRefresh. The single-argument onChange
     * forwards with a null uri, so both overloads take the same path.
     */
    public class ChatsObserver extends ContentObserver {
        public ChatsObserver() {
            // Passing handler means onChange is delivered on the handler's thread instead of the
            // thread that sent the notification.
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            scheduleListRefresh();
        }
    }
}
