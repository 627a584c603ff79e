/*
 * Shows a list of phone-number contacts loaded from a provider cursor, in one of two modes chosen
 * by the ACTION extra. In blocking mode the user checks several contacts and Done returns the
 * selection. In connect-friend mode one tap opens a chat through a chosen account. loadContacts
 * refills the profileItems list that the adapter holds, and ProfileManager refresh callbacks post
 * message 100 so the reload runs in handleMessage. The callback is registered in onResume and
 * removed in onPause, so refreshes only arrive while the screen is in front.
 */
package com.dalmemex.client.app.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.dalmemex.client.R;
import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.account.phonenumber.CountryCodeActivity;
import com.dalmemex.client.app.deprecated.SearchDalmemexNumberActivity;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.widget.ContactAdapter;
import com.dalmemex.client.widget.PopupAccountAdapter;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.util.Log;

import java.util.ArrayList;
import java.util.List;

import unnamed.AccountPickerClickListener;
import unnamed.NoAccountOkListener;
import unnamed.ConnectFriendClickListener;
import unnamed.SearchQueryListener;
import unnamed.ActionViewClickListener;

/**
 * Implements MyHandler.Callback so messages posted to handler reach handleMessage, and
 * ProfileManager.Callback so contact refreshes reach onContactListRefreshed.
 */
public class SelectDalmemexNumContactActivity extends SherlockListActivity implements MyHandler.Callback,
        ProfileManager.Callback {
    private final String logTag = "SelectDalmemexNumContactActivity";
    private final String numberKey = "number";
    /**
     * Request code for CountryCodeActivity; onActivityResult has no case for it, so that result
     * takes the default branch.
     */
    private final int REQUEST_COUNTRY_CODE = 122;
    /**
     * Posted 200 ms after each resume; handleMessage then hides the keyboard for numberInput.
     */
    private final int MSG_HIDE_KEYBOARD = 123;

    private ContactAdapter contactAdapter;
    private TextView emptyView;
    private EditText numberInput;

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog updates it
     * from the arguments bundle on each show.
     */
    private final int DIALOG_PROGRESS = 1000;
    private final int DIALOG_ACCOUNT_PICKER = 1001;
    private final int DIALOG_NO_ACCOUNT = 1002;
    private final int DIALOG_CONNECT_FRIEND = 1005;
    private final int DIALOG_ERROR = 1006;

    private int action;
    private long msgId;
    private String groupName;
    private MyHandler handler = new MyHandler(this);
    private ProfileManager profileManager;
    /**
     * Never null after construction or onCreate. In blocking mode it filters out loaded contacts,
     * goes to the adapter, sets the title count and is returned as NEW_MEMBERS.
     */
    private ArrayList<String> excludedUuids;
    public static final String ACTION = "action";
    public static final String GROUP_NAME = "GROUP_NAME";
    public static final String OLD_MEMBERS = "OLD_MEMBERS";
    public static final String EXCLUDE = "EXCLUDE";
    public static final String MAX = "MAX";
    public static final String NEW_MEMBERS = "NEW_MEMBERS";
    public static final String HAVE_USER_LIMIT = "HAVE_USER_LIMIT";
    /**
     * Any other ACTION value, including the default -1, matches neither mode, so no adapter is
     * set.
     */
    public static final int ACTION_DALMEMEX_CONNECT_FRIEND = 5;
    public static final int ACTION_BLOCKING = 6;
    /**
     * Becomes the adapter's checked-item limit only when haveUserLimit is true.
     */
    private int maxMembers = 20;
    private int oldMemberCount;
    /**
     * Shared with the adapter; loadContacts clears and refills this same list, so
     * notifyDataSetChanged is enough to show new rows.
     */
    private List<ProfileItem> profileItems = new ArrayList<ProfileItem>();
    /**
     * loadContacts appends every row's uuid here without clearing it first.
     */
    private List<String> uuids = new ArrayList<String>();

    private SearchView searchView;
    public static final int EVENT_UPDATE_SELECTED_COUNT = 110;

    private boolean haveUserLimit = true;

    public SelectDalmemexNumContactActivity() {
        excludedUuids = new ArrayList<String>();
    }

    // Access points for the dialog and menu listeners
    public static ContactAdapter getContactAdapter(SelectDalmemexNumContactActivity activity) {
        return activity.contactAdapter;
    }

    public static void startChat(SelectDalmemexNumContactActivity activity, String accountUuid, String subjectUuid) {
        activity.startChatActivity(accountUuid, subjectUuid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.add_edit_contact);

        emptyView = (TextView) findViewById(R.id.add_contact_ar_empty_list_text);
        numberInput = (EditText) findViewById(R.id.phone_number_input);

        profileManager = ((MainApplication) getApplication()).getProfileManager();

        Intent intent = getIntent();

        if (intent != null) {
            action = intent.getIntExtra(ACTION, -1);
            msgId = intent.getLongExtra(BaseColumns._ID, -1);
            groupName = intent.getStringExtra(GROUP_NAME);
            // getStringArrayListExtra gives null when EXCLUDE is absent, so an empty list replaces
            // it and later contains/size calls keep working.
            excludedUuids = intent.getStringArrayListExtra(EXCLUDE);
            if (excludedUuids == null) {
                excludedUuids = new ArrayList<String>();
            }
            maxMembers = intent.getIntExtra(MAX, 20);
            oldMemberCount = intent.getIntExtra(OLD_MEMBERS, 0);
            haveUserLimit = intent.getBooleanExtra(HAVE_USER_LIMIT, true);
        }

        Log.d(logTag, "onCreate mAction = " + action + " mMsgId = " + msgId + "mGroupName = "
                + groupName + " mSelectedList = " + excludedUuids + " mMax = " + maxMembers
                + " mOldSize = " + oldMemberCount + " mHaveUserLimit = " + haveUserLimit);

        View headerContainer = findViewById(R.id.header_container0);
        headerContainer.setVisibility(View.GONE);

        // Runs before the first loadContacts, so it receives whatever uuids holds at that point.
        profileManager.doDalmemexUserQuery(uuids, true);
        loadContacts();

        if (ACTION_BLOCKING == action) {
            contactAdapter = new ContactAdapter(this, ContactAdapter.SELECTION_MULTIPLE,
                    profileManager, profileItems, excludedUuids);

            // -1 is passed when haveUserLimit is false; otherwise the cap is maxMembers, e.g. the
            // default 20.
            int limit = -1;
            if (haveUserLimit) {
                limit = maxMembers;
            }
            contactAdapter.setMaxCheckedItem(limit);
            // handleMessage refreshes the title when EVENT_UPDATE_SELECTED_COUNT arrives on this
            // handler.
            contactAdapter.setHandler(handler);
            setListAdapter(contactAdapter);
            // Rows in blocking mode are not clickable as list items; onListItemClick acts only in
            // connect-friend mode anyway.
            getListView().setClickable(false);
            updateTitle();
        } else if (ACTION_DALMEMEX_CONNECT_FRIEND == action) {
            contactAdapter = new ContactAdapter(this, ContactAdapter.SELECTION_SINGLE,
                    profileManager, profileItems, excludedUuids);
            setListAdapter(contactAdapter);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        Log.d(logTag, "onRestoreInstanceState(", state, ")");
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // startChatActivity disables the list before leaving, so returning to this screen makes it
        // tappable again.
        getListView().setEnabled(true);
        if (excludedUuids == null) {
            excludedUuids = new ArrayList<String>();
        }
        loadContacts();
        // This local list shadows the field and holds only the filtered profileItems uuids.
        List<String> uuids = new ArrayList<String>();
        for (ProfileItem profileItem : profileItems) {
            uuids.add(profileItem.getUuid());
        }
        if (profileManager != null) {
            // Registered here and removed in onPause, so refreshes are delivered only while
            // resumed.
            profileManager.registerCallback(this);
            profileManager.doDalmemexUserQuery(uuids, true);
        }

        // No list mode (started from the number list) has no adapter.
        if (contactAdapter != null) {
            contactAdapter.notifyDataSetChanged();
        }

        if (ACTION_BLOCKING == action) {
            updateTitle();
        } else if (ACTION_DALMEMEX_CONNECT_FRIEND == action) {
            // The current profile count is passed as the format argument of app_name.
            setTitle(getString(R.string.app_name, profileItems.size()));
        }

        handler.sendEmptyMessageDelayed(MSG_HIDE_KEYBOARD, 200);
        // The empty view is only hidden here, never shown again, so it stays hidden once a load
        // has returned rows.
        if (profileItems.size() != 0) {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(logTag, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerCallback in onResume, so a paused or finished picker is not told.
        if (profileManager != null) {
            profileManager.unregisterCallback(this);
        }
        // Also clears the query, so a resumed screen starts without a stale search.
        collapseSearchView();
    }

    private void collapseSearchView() {
        if (searchView != null) {
            searchView.onActionViewCollapsed();
            searchView.setQuery("", false);
            searchView.clearFocus();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.country_box:
            Intent countryIntent = new Intent(this, CountryCodeActivity.class);
            startActivityForResult(countryIntent, REQUEST_COUNTRY_CODE);
            break;
        case R.id.dalmemex_num_connect_btn:
            /*
             * connect chatz number
             */
            if (TextUtils.isEmpty(numberInput.getText()) || 10 != numberInput.getText().length()) {
                Toast.makeText(this, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(this, SearchDalmemexNumberActivity.class);
                intent.putExtra("dalmemex_number", numberInput.getText().toString());
                startActivity(intent);
            }

            break;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        String accountUuid;
        List<String> accountUuids;
        int size = contactAdapter.getCount();
        Log.d(logTag, "size : ", size, " position : ", position);
        // Positions at or beyond the adapter count are ignored.
        if (position < size) {
            ProfileItem profile = contactAdapter.getItem(position);
            switch (action) {    
            case ACTION_DALMEMEX_CONNECT_FRIEND:
                accountUuids = AccountsUtils.getVisibleDalmemexNumAccountUuids(this);
                // With no visible account the no-account dialog shows; with exactly one the chat
                // opens directly. With two or more the picker opens, carrying the tapped uuid as
                // subject_uuid.
                if (accountUuids.size() <= 0) {
                    showDialog(DIALOG_NO_ACCOUNT);
                    break;
                } else if (accountUuids.size() == 1) {
                    accountUuid = accountUuids.get(0);
                    startChatActivity(accountUuid, profile.getUuid());
                }

                if (accountUuids.size() > 1) {
                    Bundle bundle = new Bundle();
                    bundle.putString("subject_uuid", profile.getUuid());
                    showDialog(DIALOG_ACCOUNT_PICKER, bundle);
                }
                break;

            default:
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
        case DIALOG_PROGRESS: {
            {
                ProgressDialog dialog = new ProgressDialog(this);
                // Not cancelable, so only code can dismiss it.
                dialog.setCancelable(false);
                result = dialog;
            }
            break;
        }
        case DIALOG_ACCOUNT_PICKER: {
            PopupAccountAdapter adapter = new PopupAccountAdapter(this);

            // The adapter starts unfilled; onPrepareDialog gives it the accounts and the bundle
            // each time the picker is shown.
            result = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_account_picker_title).setAdapter(adapter,
                            new AccountPickerClickListener(this, adapter))
                    .setNegativeButton(R.string.cancel, null).create();
            break;
        }
        case DIALOG_NO_ACCOUNT: {
            result = new AlertDialog.Builder(this).setTitle(R.string.dialog_no_account_title)
                    .setMessage(R.string.dialog_no_account_message).setPositiveButton(
                            R.string.ok, new NoAccountOkListener(this)).setCancelable(false)
                    .create();
            break;
        }
        case DIALOG_CONNECT_FRIEND: {
            result = new AlertDialog.Builder(this).setMessage(R.string.dialog_connect_friend_message)
                    .setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null)
                    .create();
            break;
        }

        case DIALOG_ERROR: {
            result = new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.error)
                    .setMessage(R.string.message_error).setPositiveButton(R.string.ok, null)
                    .create();
            break;
        }

        default:
            result = super.onCreateDialog(id);
            break;
        }

        return result;
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle arguments) {
        switch (id) {
            case DIALOG_PROGRESS: {
                CharSequence message = null;
                if (arguments != null) {
                    message = arguments.getCharSequence("message");
                }
                ((ProgressDialog) dialog).setMessage(TextUtils.isEmpty(message) ? getText(R.string.saving) : message);
                break;
            }
            case DIALOG_ACCOUNT_PICKER: {
                PopupAccountAdapter adapter = (PopupAccountAdapter) ((AlertDialog) dialog)
                        .getListView().getAdapter();
                // The subject_uuid bundle is stored on the adapter so the click listener can tell
                // which contact was tapped.
                adapter.bundle = arguments;
    
                // This case has no break, so it runs on into the default branch and
                // super.onPrepareDialog is also called.
                adapter.setItems(AccountsUtils.getEnabledVisibleDalmemexNum(this));
            }
            default: {
                super.onPrepareDialog(id, dialog, arguments);
                break;
            }
            case DIALOG_CONNECT_FRIEND: {
                // arguments must be non-null here; the group name, follower name and follower uuid
                // all come from it.
                String groupName = arguments.getString(SelectDalmemexNumContactActivity.GROUP_NAME);
                String followerName = arguments.getString("name");
                String followerUuid = arguments.getString("uuid");
                ((AlertDialog) dialog).setMessage(String.format(
                        getString(R.string.dialog_connect_friend_confirm), groupName, followerName));
                ((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.connect),
                        new ConnectFriendClickListener(this, followerUuid));
                break;
            }
            
            
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.search_friend_menu, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchQueryListener(this));

        if (searchView != null) {
            AutoCompleteTextView searchAutoCompleteTextView = (AutoCompleteTextView) searchView
                    .findViewById(R.id.abs__search_src_text);
            if (searchAutoCompleteTextView != null) {
                searchAutoCompleteTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            }
        }

        boolean result = true;
        // Only blocking mode adds the Done item; every other mode clears the whole menu, search
        // item included.
        if (ACTION_BLOCKING == action) {
            inflater.inflate(R.menu.done, menu);
            MenuItem itemDone = menu.findItem(R.id.done_item);
            if (itemDone != null) {
                // The Done item uses a custom action view, so its click goes through this listener
                // rather than onOptionsItemSelected directly.
                itemDone.getActionView().setOnClickListener(new ActionViewClickListener(this, menu, itemDone));
            }
            result = super.onCreateOptionsMenu(menu);
        } else {
            menu.clear();
            result = super.onCreateOptionsMenu(menu);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.done_item: {
            Intent data = new Intent();
            // Returns the same list given to the adapter as NEW_MEMBERS with RESULT_OK.
            data.putStringArrayListExtra(NEW_MEMBERS, excludedUuids);
            setResult(Activity.RESULT_OK, data);
            finish();
            break;
        }

        case R.id.add_contact_item: {
            Log.d(logTag, "add contact ar!!");
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
            // Request code 131 is matched in onActivityResult, which only logs the outcome.
            startActivityForResult(intent, 131);
            break;
        }

        case R.id.back_home_menu_id:
        case R.id.back_home_menu_id_2:
        case android.R.id.home:
            onBackPressed();
            // falls through: the item is reported as not handled

        default:
            result = false;
            break;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // Only request 131 is handled, and only by logging; an OK result triggers no reload here.
        case 131: {
            Log.d(logTag, "on activity result la haha!");
            if (Activity.RESULT_OK == resultCode) {
                Log.d(logTag, "result is OK tim ar!!");
            }
            break;
        }

        default:
            break;
        }
    }

    /**
     * The count is the size of excludedUuids; e.g. three uuids give the select-contact string
     * formatted with 3.
     */
    private void updateTitle() {
        setTitle(getString(R.string.groupname_select_contact,
                excludedUuids.size()));
    }



    private void startChatActivity(String accountUuid, String subjectUuid) {
        // Further taps are ignored while the chat starts; onResume re-enables the list if this
        // screen comes back.
        getListView().setEnabled(false);
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("type", 0);
        intent.putExtra("account_uuid", accountUuid);
        intent.putExtra("subject_uuid", subjectUuid);
        startActivity(intent);
        // Finishing removes the picker, so back from the chat does not return here.
        finish();
    }

    @Override
    public void onContactListRefreshed() {
        // 100: reload the contact list
        handler.sendEmptyMessage(100);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        // Runs when the handler dispatches the message, so the list is changed and the adapter
        // notified together in that dispatch.
        case 100:
            loadContacts();
            // There is no adapter when the action matched neither mode, so only the list is
            // reloaded.
            if (contactAdapter != null) {
                contactAdapter.notifyDataSetChanged();
            }
            break;
        case EVENT_UPDATE_SELECTED_COUNT:
            updateTitle();
            break;
        case MSG_HIDE_KEYBOARD:
            ViewUtils.hideKeyboard(numberInput);
            break;
        default:
            break;
        }
    }

    private void loadContacts() {
        profileItems.clear();
        // A null cursor leaves profileItems empty.
        Cursor cursor = ProfilesUtils.getAllDalmemexNumberContact(this);
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                // The cursor's current row is turned into a ProfileItem; its uuid column is read
                // separately for filtering.
                ProfileItem profile = ProfileManager.createProfileFromRow(cursor, 2);
                String uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
                uuids.add(uuid);

                // Connect-friend mode or an empty exclusion list keeps every row. Otherwise
                // excluded uuids are skipped; e.g. excluded [a] with rows a and b keeps only b.
                if (ACTION_DALMEMEX_CONNECT_FRIEND == action || excludedUuids.isEmpty()) {
                    profileItems.add(profile);
                } else {
                    if (!excludedUuids.contains(uuid)) {
                        profileItems.add(profile);
                    }
                }
            }
            // Closed after the loop; the items keep their values after the cursor is closed.
            cursor.close();
        }
    }

}
