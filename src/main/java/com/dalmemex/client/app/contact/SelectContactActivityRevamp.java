/*
 * Lets the user pick contacts from the profile manager's list, then either opens a one-to-one chat
 * or passes the picks to CreateGroupActivity. onCreate builds the list and an indefinite Snackbar
 * whose Next action branches on isGroupMode. The adapter's item clicks feed updateSelection, which
 * sets that flag, the Snackbar text and the shared count and contactItems fields. Those two fields
 * are saved and restored across recreation and replayed by onResume so the Snackbar comes back. A
 * group-creation result with code 501 re-marks the list from the returned members so selection can
 * continue.
 */
package com.dalmemex.client.app.contact;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.app.group.CreateGroupActivity;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.util.NavigationUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectContactActivityRevamp extends BaseActivity implements MyHandler.Callback, ContactAdapterRevamp.OnItemClickListener, ProfileManager.Callback {

    // ======== Constants:
    private final String tag = getClass().getSimpleName();

    // ======== Event IDs:
    public static final int EVENT_CONTACT_LIST_REFRESH = 201;
    public static final int EVENT_ADD_NEW_CONTACT = 202;
    /**
     * Request code for CreateGroupActivity, matched again in onActivityResult.
     */
    public static final int EVENT_ID_CREATE_GROUP = 203;

    // ======== Reference:
    private RecyclerView recyclerView;
    private ContactAdapterRevamp contactAdapter;
    private MyHandler myHandler;
    private ProfileManager profileManager;
    private FrameLayout frameLayout;
    private TextView textView;

    // ======== Internal used:
    private int action = ACTION_SELECT_CONTACTS;
    /**
     * Built in onCreate and handed to getMayKnowUser together with the current user's name.
     */
    private ArrayList<String> userSelecteds;
    /**
     * Number of selected contacts as last passed to updateSelection; saved under "count" so the
     * Snackbar state survives recreation.
     */
    private int count;
    /**
     * Set by updateSelection (true when more than one contact is selected) and read by the
     * Snackbar's Next action to choose between group creation and a direct chat.
     */
    private boolean isGroupMode;
    /**
     * Only filled from a CreateGroupActivity result with code 501, then sent back on the next trip
     * so the typed name is kept.
     */
    private String groupName;
    private String groupIconPath;

    /**
     * Shared between the adapter, the Snackbar action and onActivityResult; the checked flags on
     * its items are the selection.
     */
    private ArrayList<ContactAdapterRevamp.ContactItem> contactItems = new ArrayList<>();

    // ======== Actions:
    public static final int ACTION_SELECT_CONTACTS = 101;
    public static final int ACTION_FORWARD = 102;
    public static final int ACTION_BLOCKING = 103;
    public static final int ACTION_ADD_MEMBERS = 104;

    private Snackbar snackbar;

    // ======== Life cycle:
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Inside onCreate: count comes back from the saved state or starts at 0, then the list is
        // rebuilt from the profile manager; any items from the "profile_items" extra are replaced
        // at the toContactItems step.
        super.onCreate(savedInstanceState);

        userSelecteds = new ArrayList<>();
        myHandler = new MyHandler(this);

        if (savedInstanceState != null)
            count = savedInstanceState.getInt("count");
        else
            count = 0;

        if (this.getIntent() != null) {
            contactItems = getIntent().getParcelableArrayListExtra("profile_items");
        }

        setContentView(R.layout.activity_select_contact);

        // ======== Setup action bar:
        Toolbar toolbar = (Toolbar) ViewUtils.findViewById(this, R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

        setSupportActionBar(toolbar);
        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // ======== Setup title:
        String title = getString(R.string.empty);
        // action keeps its initial ACTION_SELECT_CONTACTS value in this class, so this switch
        // yields the select_contact title; other values fall back to the empty string.
        switch (action) {
            case ACTION_SELECT_CONTACTS:
                title = getString(R.string.select_contact);
                break;
            case ACTION_FORWARD:
                title = getString(R.string.chat_forward);
                break;
            case ACTION_BLOCKING:
                title = getString(R.string.block_list);
                break;
        }
        toolbar.setTitle(title);

        profileManager = ((MainApplication) getApplication()).getProfileManager();
        // Paired with unregisterCallback in onDestroy.
        profileManager.registerCallback(this);

        if (!userSelecteds.contains(MainApplication.getInstance().getConfig().username)) {
            userSelecteds.add(MainApplication.getInstance().getConfig().username);
        }
        // Only non-channel users are fetched; the list is then sorted by name so rows appear
        // alphabetically.
        List<ProfileItem> profileItemsSelectContact = profileManager.getMayKnowUser(this, userSelecteds, "is_channel_user=0");

        ProfilesUtils.sortProfileByName(profileItemsSelectContact);

        contactItems = toContactItems(profileItemsSelectContact);

        recyclerView = (RecyclerView) ViewUtils.findViewById(this, R.id.recycler_view);
        frameLayout = (FrameLayout) ViewUtils.findViewById(this, R.id.frame_layout);
        textView = (TextView) ViewUtils.findViewById(this, R.id.text_view);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        contactAdapter = new ContactAdapterRevamp();
        contactAdapter.setContactItem(contactItems);
        // Header and footer views are inflated against the RecyclerView without attaching, leaving
        // the adapter to place them.
        contactAdapter.setHeaderView(LayoutInflater.from(this).inflate(R.layout.list_header_select_contact, recyclerView, false));
        contactAdapter.setFooterView(LayoutInflater.from(this).inflate(R.layout.list_footer_select_contact, recyclerView, false));
        recyclerView.setAdapter(contactAdapter);
        contactAdapter.setListener(this);

        // LENGTH_INDEFINITE keeps the bar up until updateSelection dismisses it when the count
        // drops to 0.
        snackbar = Snackbar.make(ViewUtils.findViewById(this, android.R.id.content), getString(R.string.empty), Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.btn_text_next, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Group mode: every checked item goes to CreateGroupActivity with the
                        // current name and icon path, and the result comes back in
                        // onActivityResult.
                        if(isGroupMode){
                            ArrayList<ContactAdapterRevamp.ContactItem> selectedItems = new ArrayList<>();
                            for(ContactAdapterRevamp.ContactItem contactItem : contactItems){
                                if(contactItem.isChecked){
                                    selectedItems.add(contactItem);
                                }
                            }
                            Intent intent = new Intent(getBaseContext(),CreateGroupActivity.class);
                            intent.putParcelableArrayListExtra("profile_items",selectedItems);
                            intent.putExtra("NAME",groupName);
                            intent.putExtra("group_icon_path",groupIconPath);
                            startActivityForResult(intent,EVENT_ID_CREATE_GROUP);
                        }else{
                            // The last checked contact is opened in a chat
                            ContactAdapterRevamp.ContactItem contactItem = null;
                            // Later matches overwrite earlier ones, so with A and C checked in
                            // that order, C is opened.
                            for(ContactAdapterRevamp.ContactItem item:contactItems){
                                if(item.isChecked){
                                    contactItem = item;
                                }
                            }
                            if(contactItem != null){
                                // The profile is looked up again by jid so the chat is started
                                // with its chatId and host; this activity then finishes.
                                ProfileItem profileItem = profileManager.getProfile(contactItem.chatId, ProfileItem.UserIdType.jid);
                                NavigationUtils.startChatActivity(SelectContactActivityRevamp.this,profileItem.chatId,profileItem.host,0
                                ,"friends_list");
                                finish();
                            }
                        }
                    }
                });
    }

    /**
     * Wraps each profile in list order; an empty list gives an empty result.
     */
    private ArrayList<ContactAdapterRevamp.ContactItem> toContactItems(List<ProfileItem> list) {
        ArrayList<ContactAdapterRevamp.ContactItem> items = new ArrayList<>();
        for (ProfileItem profile : list) {
            items.add(new ContactAdapterRevamp.ContactItem(profile));
        }
        return items;
    }

    // ======== User Action:
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ======== Action bar:
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);

        // The search action view filters the adapter as text changes and collapses once it loses
        // focus.
        final MenuItem searchMenuItem = menu.findItem(R.id.search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        ViewUtils.applySearchViewTheme(this, searchView, getString(R.string.search_contact_hint));

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    searchMenuItem.collapseActionView();
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                              @Override
                                              public boolean onQueryTextSubmit(String s) {
                                                  // Returning false leaves submit handling to the
                                                  // SearchView default, since filtering already
                                                  // happened on each change.
                                                  return false;
                                              }

                                              @Override
                                              public boolean onQueryTextChange(String s) {

                                                  contactAdapter.getFilter().filter(s);
                                                  return true;
                                              }
                                          }

        );

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Saves the selection count and the items with their checked flags under the same keys read
     * back in onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("count", count);
        outState.putParcelableArrayList("profile_items", contactItems);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        count = savedInstanceState.getInt("count");
        contactItems = savedInstanceState.getParcelableArrayList("profile_items");
        // The restored list replaces the one built in onCreate, so checked flags come back;
        // onResume then redraws the Snackbar from it.
        if (contactItems != null) {
            contactAdapter.setContactItem(contactItems, count);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            // Both up ids map to back; the item is still passed on to the superclass afterwards.
            case R.id.homeAsUp:
                onBackPressed();
                break;
        }
    return super.

    onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Clearing after unregistering drops the shared list once the screen is gone.
        profileManager.unregisterCallback(this);
        contactItems.clear();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replays the last selection so the Snackbar shows again after returning or recreation;
        // skipped while the list is empty or missing.
        if(contactItems != null && contactItems.size() > 0){
            updateSelection(contactItems, count);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The adapter's second argument is used as the selection count, not as a row index.
     */
    @Override
    public void onItemClick(ArrayList<ContactAdapterRevamp.ContactItem> contacts, int position) {
        updateSelection(contacts, position);
    }

    /**
     * For count 0 the bar is dismissed; for count 1 the first checked item names the person, so at
     * least one item must be checked; above 1 the text shows the checked total and the number 49.
     * Example: three checked items and count 3 give group mode with 3 in the text.
     */
    private void updateSelection(ArrayList<ContactAdapterRevamp.ContactItem> contacts, int count) {
        if(count == 0){
            snackbar.dismiss();
            isGroupMode =  false;
        }else {
            ArrayList<ContactAdapterRevamp.ContactItem> selectedItems = new ArrayList<>();
            for(ContactAdapterRevamp.ContactItem contactItem : contacts){
                if(contactItem.isChecked){
                    selectedItems.add(contactItem);
                }
            }
            if(count > 1){
                snackbar.setText(getString(R.string.chat_with_group,selectedItems.size(),49));
                isGroupMode = true;
            }else{
                ContactAdapterRevamp.ContactItem selectedItem = selectedItems.get(0);
                snackbar.setText(getString(R.string.chat_with_person,selectedItem.name));
                isGroupMode = false;
            }
            // Only shown when not already visible or queued, so repeated clicks update the text in
            // place.
            if(!snackbar.isShownOrQueued()){
                snackbar.show();
            }
        }
        // Stored last so onSaveInstanceState and onResume see the state that was just displayed.
        this.count = count;
        this.contactItems = contacts;
    }


    @Override
    public void handleMessage(Message message) {
        // Messages arriving while the activity is not running are ignored.
        if (!mIsRunning) return;

        switch (message.what) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case EVENT_ID_CREATE_GROUP:
                // RESULT_OK means the group step finished, so this picker closes too.
                if(RESULT_OK == resultCode){
                    finish();
                }else if(501 == resultCode){
                    // Result code 501 returns the edited member list; each row is checked exactly
                    // when its chatId appears in it. Example: rows A, B, C with members A and C
                    // leave A and C checked, B unchecked, and count 2.
                    ArrayList<ContactAdapterRevamp.ContactItem> selectedGroupMembers = data.getParcelableArrayListExtra("selected_group_members");
                    for(int i = 0; i < contactItems.size(); i++){
                        boolean marked = false;
                        for(ContactAdapterRevamp.ContactItem member : selectedGroupMembers){
                            if(member.chatId.equals(contactItems.get(i).chatId)){
                                marked = true;
                            }
                        }
                        contactItems.get(i).setChecked(marked);
                    }
                    // Kept so the next Next tap sends the same name and icon back to
                    // CreateGroupActivity.
                    groupName = data.getStringExtra("NAME");
                    groupIconPath = data.getStringExtra("group_icon_path");
                    count = selectedGroupMembers.size();
                    contactAdapter.setContactItem(contactItems,count);
                }
                break;
        }
    }

    @Override
    public void onContactListRefreshed() {
        // Dropping a pending refresh first means bursts of callbacks leave at most one queued
        // message.
        myHandler.removeMessages(EVENT_CONTACT_LIST_REFRESH);
        myHandler.sendEmptyMessage(EVENT_CONTACT_LIST_REFRESH);
    }
}
