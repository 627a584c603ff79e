/*
 * Shows the lobby: a chat list for either one saved account or all visible accounts, and a side
 * drawer listing accounts grouped under their owners. onResume rebuilds both lists and registers
 * content observers for accounts, profiles, profile media, chats and messages. It also hooks this
 * activity into the service manager, and onPause undoes that setup. Observers, adapters and async
 * requests report back through one MyHandler, and handleMessage dispatches on the message id, so
 * list rebuilds, account selection, badge refresh, jid checks and update checks all run on that
 * handler's thread. A static payload carries results for the update-check and number-lookup
 * requests, and those handler cases read its bundle and then reset it. When no visible account
 * exists, the activity starts AddPhoneNumberActivity and finishes itself.
 */
package com.dalmemex.client.app.deprecated;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.dalmemex.client.R;
import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.account.phonenumber.AddPhoneNumberActivity;
import com.dalmemex.client.app.info.AccountInfoActivityNew;
import com.dalmemex.client.app.info.ContactInfoActivity;
import com.dalmemex.client.app.info.GroupInfoActivity;
import com.dalmemex.client.app.preferences.PreferenceActivity;
import com.dalmemex.client.app.preferences.UpdateApkActivity;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.widget.LobbyAccountAdapter;
import com.dalmemex.client.widget.LobbyCursorAdapter;
import com.dalmemex.dm.ReportUtils;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.MediaContract;
import com.dalmemex.provider.ProfilesContract;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.DalmemexConnectUtils;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.QueryDalmemexNumberJidRequest;
import com.dalmemex.request.QueryLatestVersionRequest;
import com.dalmemex.request.QueryProfileRequest;
import com.dalmemex.request.SubmitBindJidRequest;
import com.dalmemex.request.SubmitForceUpdateRequest;
import com.dalmemex.util.DalmemexNumberHelper;
import com.dalmemex.util.EmojiUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyDateUtils;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Prefs;
import com.dalmemex.util.Version;
import com.dalmemex.util.XMPPHelper;

import java.util.ArrayList;
import java.util.List;

import unnamed.LobbyAccountGroup;
import unnamed.LobbyAccountsObserver;
import unnamed.LobbyConnectDisabledListener;
import unnamed.LobbyConnectTermsListener;
import unnamed.LobbyDownloadConfirmListener;
import unnamed.LobbyDrawerItemClickListener;
import unnamed.LobbyDrawerToggle;
import unnamed.LobbyFirstConnectListener;
import unnamed.LobbyForceUpdateCancelListener;
import unnamed.LobbyForceUpdateContinueListener;
import unnamed.LobbyMessagesObserver;
import unnamed.LobbyProfileMediaObserver;
import unnamed.LobbyProfilesObserver;
import unnamed.LobbyRefreshJidRunnable;
import unnamed.LobbyServiceCallback;
import unnamed.LobbyTransferredContinueListener;

/**
 * Implements MyHandler.Callback so that every message posted to the handler field reaches
 * handleMessage. Helper classes in other packages reach private state through the static accessors
 * near the end of the class.
 */
@SuppressWarnings("deprecation")
public class LobbyActivityNew extends SherlockListActivity implements MyHandler.Callback {

  private static final String TAG = "LobbyActivity";

  /**
   * Each id selects one case in handleMessage, so the values must stay distinct. Public ids can
   * also be posted by outside classes that get the handler through getHandler.
   */
  public static final int MSG_ID_REFRESH_LIST =                 5;
  
  public static final int MSG_ID_REFRESH_ACCOUNT_LIST =         6;
  
  /**
   * Handled by handleOldJidQueryResult, which reads its result from forceUpdatePayload rather than
   * from the message.
   */
  public static final int MSG_ID_QUERY_OLD_JID_COMPLETED =      17;

  /**
   * onResume sends this once per resume, and its case posts mRefreshJidRunnable with a one-minute
   * delay.
   */
  public static final int MSG_ID_REFRESH_JID =                  18;
  
  /**
   * Its case only sets mStopRefreshJid. It is sent right after a rebind request is started.
   */
  private static final int MSG_ID_STOP_REFRESH_JID =            20;

  /**
   * Shows the transferred dialog for each just-expired account, then rebuilds the drawer list.
   */
  public static final int MSG_ID_ACCOUNTS_MOVED =               24;
  
  /**
   * Starts the Intent carried in msg.obj. A message whose obj is not an Intent is ignored.
   */
  private static final int MSG_ID_STARTACTIVITY =               27;
  
  /**
   * Reply id passed to both update-check requests. The outcome is read from forceUpdatePayload,
   * not from the message.
   */
  private static final int MSG_ID_CHECK_FORCE_UPDATE =          28;
  
  /**
   * arg1 carries the drawer adapter position, and a negative value selects all accounts.
   */
  public static final int MSG_ID_SELECT_ACCOUNT =               29;
  
  public static final int MSG_ID_REFRESH_PENDING_BADGES =       30;

  /**
   * Reply id for the number-to-jid query. Its case can send the same query again for the next
   * pending number, so it may repeat several times.
   */
  public static final int MSG_ESTABLISH_DALMEMEX_COMPLETED =      31;

  private SubMenu subMenu;
  
  /**
   * Projection used by onListItemClick and openChatInfo. Both read columns by name, so the order
   * here does not matter.
   */
  private static final String[] CHAT_COLUMNS = new String[] { 
      "type",
      "account_uuid",
      "subject_uuid"
  };

  /**
   * Static, so a single payload is shared by every instance and by listeners that fetch it through
   * getForceUpdatePayload. It is created in the static initializer. Requests fill resultCode and
   * bundle, and handleMessage reads and resets them.
   */
  private static AsyncRequest.Payload forceUpdatePayload;

  private Prefs prefs = null;

  private ServiceManager serviceManager;

  private DrawerLayout drawerLayout;

  private ActionBarDrawerToggle drawerToggle;

  private ListView accountListView;

  /**
   * Every message is delivered to handleMessage. ChatsObserver is built on this handler, so its
   * onChange callbacks run on the handler's thread.
   */
  private final MyHandler handler = new MyHandler(this);

  /**
   * Row id of the chat whose context menu was opened last. It is set in onCreateContextMenu, read
   * when a menu item is chosen, and set to -1 after the info screen opens.
   */
  private long selectedChatId;

  private LobbyAccountAdapter accountAdapter;

  private LobbyCursorAdapter cursorAdapter;
  
  /**
   * The five observers are registered only while resumed: onResume adds them and onPause removes
   * them.
   */
  private ContentObserver accountsObserver = new LobbyAccountsObserver(this);

  private ContentObserver profilesObserver = new LobbyProfilesObserver(this);

  private ContentObserver profileMediaObserver = new LobbyProfileMediaObserver(this);

  /**
   * Must stay declared after the handler field. ChatsObserver's constructor reads that field, and
   * field initializers run in textual order.
   */
  private ContentObserver chatsObserver = new ChatsObserver(this); 
  
  private ContentObserver messagesObserver = new LobbyMessagesObserver(this); 

  /**
   * Null here. updateDalmemexConnectBadge and updateNoticeBadge do nothing while their badge view
   * is null.
   */
  private TextView dalmemexConnectBadge = null;

  private TextView noticeBadge = null;
  
  /**
   * Message text for dialog 1001. showTransferredDialog sets it before showDialog, because
   * onPrepareDialog reads the message from this field and not from the bundle.
   */
  private String dialogMessage;
  
  boolean allowAccountSwitch = true;

  /**
   * True when no account is selected. buildChatsCursor recomputes it from
   * prefs.lastSelectedProfile, and it is passed to the chat adapter as the account-visibility
   * flag.
   */
  private boolean showAllChats = true;

  /**
   * Numbers still waiting for a jid lookup. Each successful reply removes its own number, and the
   * next query uses the first one left.
   */
  private List<String> pendingDalmemexNumbers = new ArrayList<String>();
  
  /**
   * Static wall-clock time in milliseconds that gates the update check. onCreate sets it to 0, so
   * a new activity checks on its first resume.
   */
  static long nextUpdateCheckTime;

  /**
   * Cleared in onResume. It is set in onPause, on MSG_ID_STOP_REFRESH_JID, and when the old-jid
   * check finds a transfer or starts a rebind.
   */
  public boolean mStopRefreshJid = false;

  /**
   * When true, updateAccountCursor omits the placeholder item for a primary account with status 1
   * and no sub-accounts.
   */
  protected boolean mShowNewTransferCnFlow = false;

  /**
   * When true, onCreate adds a second drawer header, which shifts every position the drawer click
   * listener receives by one.
   */
  protected boolean mShowGameCentre = false;

  /**
   * Chooses SubmitForceUpdateRequest instead of QueryLatestVersionRequest in checkForceUpdate.
   */
  protected boolean mUseNewForceUpdate = false;

  protected boolean mShowNewSelectContact = false;

  /**
   * Posted with a one-minute delay each time MSG_ID_REFRESH_JID is handled.
   */
  protected Runnable mRefreshJidRunnable = new LobbyRefreshJidRunnable(this);

  List<Long> chatIds = new ArrayList<Long>();
  
  /**
   * Registered in onResume and unregistered in both onPause and onDestroy.
   */
  private final ServiceManager.Callback serviceCallback = new LobbyServiceCallback(this);

  /**
   * Builds the views and the drawer once. List data, observers and service hookup wait for
   * onResume, which runs after creation and after every return to this screen.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.v(TAG, "onCreate(), App Version = ", Version.getVersionName(this));
    super.onCreate(savedInstanceState);
      
    setContentView(R.layout.lobby_activity);
    LayoutInflater inflater = getLayoutInflater();

    EmojiUtils.initialize(LobbyActivityNew.this);

    // onResume and onPause use prefs and serviceManager, so both are fetched here first.
    prefs = MainApplication.getConfig(this);
    serviceManager = MainApplication.getServiceManager(this);
 
    final ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setHomeButtonEnabled(true);
    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    // set a custom shadow that overlays the main content when the drawer opens
    drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
    // The toggle drives the home-button drawer icon. onPostCreate and onConfigurationChanged keep
    // its state in step with the drawer.
    drawerToggle = new LobbyDrawerToggle(this, this, drawerLayout,
        R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    accountListView = (ListView) findViewById(R.id.left_drawer);
    // Headers and footer go in before the adapter is set in updateAccountCursor. Older ListView
    // versions reject addHeaderView once an adapter is set. Positions passed to the drawer click
    // listener count these headers, and the optional ads header adds one more.
    accountListView.addHeaderView(inflater.inflate(R.layout.lobby_left_drawer_header, null),
          null, true);
    if (mShowGameCentre) {
      accountListView.addHeaderView(inflater.inflate(R.layout.lobby_left_drawer_header_ads, null),
            null, true);
    }
    accountListView.addFooterView(inflater.inflate(R.layout.lobby_left_drawer_footer, null),
          null, true);
    accountListView.setOnItemClickListener(new LobbyDrawerItemClickListener(this));
    // A long press on a chat row builds its menu in onCreateContextMenu.
    registerForContextMenu(getListView());
    // Zero is always in the past, so isForceUpdateDue returns true on the first onResume and the
    // check runs.
    setNextCheckTime(0);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // Sync the toggle state after onRestoreInstanceState has occurred.
      drawerToggle.syncState();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Pass any configuration change to the drawer toggles
      drawerToggle.onConfigurationChanged(newConfig);
      setDrawerLeftEdgeSize(this, drawerLayout, 0.75f);
  }
  
  /**
   * Runs on every return to the screen. It starts the update check, shows dialogs for just-expired
   * accounts and rebuilds the chat list. Only if that rebuild succeeds does it register observers,
   * start the jid refresh, set the title and rebuild the drawer.
   */
  @Override
  protected void onResume() {
    Log.d(TAG, "onResume()");
    super.onResume();
    
    supportInvalidateOptionsMenu();
    
    // Returns at once unless a check is due. The reply arrives later as MSG_ID_CHECK_FORCE_UPDATE.
    checkForceUpdate();
    
    final ContentResolver cr = getContentResolver();

    
    if (subMenu != null) {
      subMenu.close();
    }
    
    // Clears the adapter's notifications whenever the lobby comes to the front. mAdapter can be
    // null, hence the check.
    if (serviceManager != null) {
      if (serviceManager.mAdapter != null) {
        serviceManager.mAdapter.clearAllNotifications();
      }
    }

    if (MyDateUtils.update(this)) {
    }

    // All transferred dialogs share id 1001. When several accounts expire at once, each call
    // re-prepares the same dialog with the next account's message and uuid.
    List<String> justExpired = AccountsUtils.getJustExpiredAccountUuids(this);
    if (justExpired.size() > 0) {
      for (String accountUuid : justExpired) {
        showTransferredDialog(accountUuid);
      }
    }
    
    // Setup runs only when a chat cursor was built. With no visible accounts, updateListCursor
    // has already started AddPhoneNumberActivity and finished this one.
    if (updateListCursor()) {
      cr.registerContentObserver(ProfilesContract.Accounts.CONTENT_URI, true, accountsObserver);
      cr.registerContentObserver(ProfilesContract.Profiles.CONTENT_URI, true, profilesObserver);
      cr.registerContentObserver(MediaContract.ProfileMedia.CONTENT_URI, true, profileMediaObserver);
      cr.registerContentObserver(ChatsContract.Chats.CONTENT_URI, true, chatsObserver);
      cr.registerContentObserver(ChatsContract.Messages.CONTENT_URI, true, messagesObserver);
      MainApplication.getApp(this).mMTM.bindDisplayActivity(this);
      // The stop flag is cleared before MSG_ID_REFRESH_JID is posted, and that message schedules
      // mRefreshJidRunnable a minute later.
      mStopRefreshJid = false;
      Log.i(TAG, "mHandler.sendEmptyMessage( MSG_ID_REFRESH_JID );");
      handler.sendEmptyMessage( MSG_ID_REFRESH_JID );
      // Title index 0 is the all-chats entry, so account i sits at items index i + 1. Example:
      // with accounts [A, B] and B saved, indexOf gives 1, initialIndex is 2 and the title is B's
      // name. An unknown saved uuid gives -1 + 1 = 0, which clears the saved selection.
      int initialIndex = 0;
      List<String> accounts = AccountsUtils.getVisibleAccountUuids(this);
      List<CharSequence> items = new ArrayList<CharSequence>();
      items.add(getString(R.string.all_chats));
      for (String accountUuid : accounts) {
        String profileName = AccountsUtils.getProfileName(this, accountUuid);
        // The title falls back to the uuid when the profile has no name, and to a fixed label when
        // the uuid is empty too.
        if (TextUtils.isEmpty(profileName)) {
          if (TextUtils.isEmpty(accountUuid)) {
            items.add("(unnamed)");
          } else {
            items.add(accountUuid);
          }
        } else {
          items.add(profileName);
        }
      }
      if (!TextUtils.isEmpty(prefs.lastSelectedProfile)) {
        initialIndex = accounts.indexOf(prefs.lastSelectedProfile) + 1;
      }
      if (initialIndex <= 0) {
        initialIndex = 0;
        prefs.setLastSelectedProfile("");
      } else {
        String accountUuid = accounts.get(initialIndex - 1);
        if (!TextUtils.isEmpty(accountUuid)) {
          prefs.setLastSelectedProfile(accountUuid);
        }
      }
      // Of the items list, only the selected entry is used, as the activity title.
      setTitle(items.get(initialIndex));
      if (cursorAdapter != null) cursorAdapter.notifyDataSetChanged();
      // Rebuilds the drawer. If it finds no items, it also calls openAddPhoneNumber.
      updateAccountCursor();
      // The service manager holds this activity and its callback only while resumed, and onPause
      // clears both.
      serviceManager.setActivity(this);
      serviceManager.registerCallback(serviceCallback);
      setDrawerLeftEdgeSize(this, drawerLayout, 0.8f);
      updateDalmemexConnectBadge();
      updateNoticeBadge();
    }
  }

  /**
   * Undoes the onResume setup and sets mStopRefreshJid. It also runs when onResume skipped
   * registration, and ContentResolver ignores unregistering an observer that was never registered.
   */
  @Override
  protected void onPause() {
    Log.d(TAG, "onPause()");
    super.onPause();
    ContentResolver cr = getContentResolver();
    serviceManager.clearActivity(this);
    serviceManager.unregisterCallback(serviceCallback);
    cr.unregisterContentObserver(accountsObserver);
    cr.unregisterContentObserver(profilesObserver);
    cr.unregisterContentObserver(profileMediaObserver);
    cr.unregisterContentObserver(chatsObserver);
    cr.unregisterContentObserver(messagesObserver);
    mStopRefreshJid = true;
    MainApplication.getApp(this).mMTM.unbindDisplayActivity(this);
    // Closes the drawer so that it is shut when the activity comes back.
    drawerLayout.closeDrawers();
  }

  @Override
  protected void onDestroy() {
      Log.d(TAG, "onDestroy()");
      super.onDestroy();
      serviceManager.unregisterCallback(serviceCallback);
  }

  /**
   * Stores the new intent so that later getIntent calls return it instead of the launch intent.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
  }

  @Override
  public void onBackPressed() {
    // If the drawer is open, back will close it
    if (drawerLayout.isDrawerOpen(accountListView)) {
        drawerLayout.closeDrawers();
    } else {
      super.onBackPressed();
    }
  }

  // Opens the account info screen for the account uuid stored in the view's tag.
  public void onEditAccountClick(View v) {
    // Views without a String tag are ignored.
    if (v.getTag() instanceof String ) {
      String accountUuid = (String) v.getTag();
      final Intent intent = new Intent(this, AccountInfoActivityNew.class);
      intent.putExtra("uuid", accountUuid);
      startActivity(intent);
    }
  }
  
  /**
   * An empty lastSelectedProfile means all accounts. buildChatsCursor reads it when
   * MSG_ID_REFRESH_LIST is handled.
   */
  private void selectAllAccounts() {
    Log.i(TAG, "selectAllAccounts");
    prefs.setLastSelectedProfile("");
    setTitle(getString(R.string.all_accounts));
    showAllChats = true;
    // The refresh goes through the handler, so the list changes only after the current message has
    // finished.
    handler.sendEmptyMessage(MSG_ID_REFRESH_LIST);
  }
  
  /**
   * Handles a tap on a drawer account entry. A real account becomes the saved selection and the
   * title, then triggers a list refresh. A placeholder item of type -1 with no uuid instead opens
   * AddPhoneNumberActivity for its owner account. showAllChats is set to false before either
   * branch runs.
   */
  private void selectAccount(final int position) {
    LobbyAccountAdapter.AccountItem item = accountAdapter.getItem(position);
    Log.i(TAG, "selectAccount position = " + position + 
        " item.mType = " + item.mType + " item.uuid = " + item.mUuid);

    showAllChats = false;
    String accountUuid = item.mUuid;
    if (!TextUtils.isEmpty(accountUuid)) {
      prefs.setLastSelectedProfile(accountUuid);
      String profileName = AccountsUtils.getProfileName(this, accountUuid);
      if (TextUtils.isEmpty(profileName)) {
        if(TextUtils.isEmpty(accountUuid)) {
          setTitle(getString(R.string.no_name));
        } else {
          setTitle(accountUuid);
        }
      } else {
        setTitle(profileName);
      }
      handler.sendEmptyMessage(MSG_ID_REFRESH_LIST);
    } else {
      // With an empty uuid and any type other than -1, nothing changes except showAllChats.
      if (item.mType == -1) {
        Log.d(TAG, "intent item.mOwnerUuid = " + item.mOwnerUuid);
        Intent intent = new Intent(this, AddPhoneNumberActivity.class);
        intent.putExtra("action", "dalmemex_number");
        intent.putExtra("uuid", item.mOwnerUuid);
        intent.putExtra("old_jid", (String) null);
        startActivity(intent);
        return;
      }
    }
    Log.d(TAG, "selected=", position);
  }

  /**
   * Builds the drawer items from the visible accounts. Type 0 accounts form groups first. Each
   * type 2 account then joins the group whose uuid matches its owner, ignoring case, or becomes a
   * group of its own. Each group yields a level-1 item followed by level-2 items for its
   * sub-accounts. The method returns true only when the adapter was filled. With no items it
   * starts AddPhoneNumberActivity and returns false.
   */
  private boolean updateAccountCursor() {
    boolean updated = false;
    Log.d(TAG, "updateAccountCursor()");
    List<String> accounts = AccountsUtils.getVisibleAccountUuids(this);
    List<LobbyAccountGroup> accountGroups = new ArrayList<LobbyAccountGroup>();
    int flag = 0;
    // Add primary accounts first
    for (int i = 0; i < accounts.size(); i++) {
      String accountUuid = accounts.get(i);
      if (AccountsUtils.getType(this, accountUuid) == 0) {
        LobbyAccountGroup group = new LobbyAccountGroup(null);
        group.uuid = accountUuid;
        accountGroups.add(group);
      }
    }
    // Example: accounts [P, S1, S2], with P of type 0, S1 of type 2 owned by P, and S2 of type 2
    // whose owner is not a group. This gives items P (level 1), S1 (level 2) and S2 (level 1).
    // Accounts of any other type get no item.
    for (int i = 0; i < accounts.size(); i++) {
      String accountUuid = accounts.get(i);
      if (2 == AccountsUtils.getType(this, accountUuid)) {
        String ownerUuid = AccountsUtils.getOwnerUuid(this, accountUuid);
        // flag is reset for each account, and 1 means a group was found.
        flag = 0;
        if (!TextUtils.isEmpty(ownerUuid)) {
          for (LobbyAccountGroup ag : accountGroups) {
            if (ownerUuid.equalsIgnoreCase(ag.uuid)) {
              ag.subUuids.add(accountUuid);
              flag = 1;
              break;
            }
          }
        }
        if (flag == 0) {
          LobbyAccountGroup group = new LobbyAccountGroup(null);
          group.uuid = accountUuid;
          accountGroups.add(group);
        }
      }
    }
    List<LobbyAccountAdapter.AccountItem> items = new ArrayList<LobbyAccountAdapter.AccountItem>();
    for (LobbyAccountGroup ag : accountGroups) {
      LobbyAccountAdapter.AccountItem ai = new LobbyAccountAdapter.AccountItem();
      ai.mUuid = ag.uuid;
      ai.mType = AccountsUtils.getType(this, ag.uuid);
      ai.mOwnerUuid = AccountsUtils.getOwnerUuid(this, ag.uuid);
      ai.mStatus = AccountsUtils.getStatus(this, ag.uuid);
      ai.mLevel = 1;
      items.add(ai);
      if (ag.subUuids.size() > 0) {
        for (String subAccUuid : ag.subUuids) {
          ai = new LobbyAccountAdapter.AccountItem();
          ai.mUuid = subAccUuid;
          ai.mType = AccountsUtils.getType(this, subAccUuid);
          // Sub-account items take the group uuid as their owner and do not load a status.
          ai.mOwnerUuid = ag.uuid;
          ai.mLevel = 2;
          items.add(ai);
        }
      } else {
        // A primary account with status 1 and no sub-accounts gets a placeholder item of type -1
        // with no uuid. selectAccount turns a tap on it into AddPhoneNumberActivity.
        if (ai.mType == 0 && ai.mStatus == 1) {
          ai = new LobbyAccountAdapter.AccountItem();
          ai.mType = -1;
          ai.mOwnerUuid = ag.uuid;
          ai.mLevel = 2;
          if (!mShowNewTransferCnFlow) {
            items.add(ai);
          }
        }
      }
    }
    // items can be empty even when accounts is not, if no account has type 0 or 2.
    if (items.size() == 0) {
      openAddPhoneNumber();
    } else {
      // The adapter is created once and refilled through setData afterwards. On first creation it
      // is attached after onCreate has added the headers and footer.
      if (accountAdapter != null) {
        accountAdapter.setData(items);
        accountAdapter.notifyDataSetChanged();
      } else {
        accountAdapter = new LobbyAccountAdapter(this, items, handler);
        accountListView.setAdapter(accountAdapter);
      }
      // Unread counts are summed over every visible account with a non-empty uuid, and a total of
      // 0 hides the header count. handleMessage repeats this sum for MSG_ID_REFRESH_ACCOUNT_LIST,
      // so change both together.
      TextView headerCountView = (TextView) drawerLayout.findViewById(R.id.header_all_chats_count);
      int allUnReadCount = 0;
      for (String accountUuid : accounts) {
        if (!TextUtils.isEmpty(accountUuid)) {
          allUnReadCount += ChatsUtils.getUnreadChatsCount(this, accountUuid);
        } 
      }
      if (allUnReadCount > 0) {
        headerCountView.setText("" + allUnReadCount );
        headerCountView.setVisibility(View.VISIBLE);
      } else {
        headerCountView.setVisibility(View.GONE);
      }
      updated = true;
    }
    return updated;
  }

  /**
   * Rebuilds the chat list from buildChatsCursor. With no visible accounts it starts
   * AddPhoneNumberActivity, finishes, and returns false so that onResume skips its setup.
   * Otherwise it returns true once the adapter holds the new cursor.
   */
  private boolean updateListCursor() {
    boolean updated = false;
    Log.d(TAG, "updateListCursor()");
    List<String> accountUuids = AccountsUtils.getVisibleAccountUuids(this);
    int size = accountUuids.size();
    if (size == 0) {
      openAddPhoneNumber();
    } else {
      Cursor allChats;
      allChats = buildChatsCursor();
      if (allChats != null) {
        if (cursorAdapter != null) {
          cursorAdapter.changeCursor(allChats);
          // The visibility flag is set on both paths because buildChatsCursor may just have
          // changed showAllChats.
          cursorAdapter.setAccountVisibility(showAllChats);
          cursorAdapter.notifyDataSetChanged();
        } else {
          cursorAdapter = new LobbyCursorAdapter(this, allChats);
          cursorAdapter.setAccountVisibility(showAllChats);
          getListView().setAdapter(cursorAdapter);
        }
        updated = true;
      }
    }
    return updated;
  }
  
  /**
   * Get a cursor depending on which account is selected at drawer list.
   */
  private Cursor buildChatsCursor() {
    List<String> accountUuidList = AccountsUtils.getVisibleAccountUuids(this);
    String selectedUuid = prefs.lastSelectedProfile;
    // showAllChats follows the saved selection here, overriding whatever selectAccount or
    // selectAllAccounts set.
    showAllChats = TextUtils.isEmpty(selectedUuid);
    Log.d(TAG, "selected_account=" + selectedUuid);
    Cursor cursor = null;
    Cursor unknownChatCursor = null;

    // A saved uuid that is no longer among the visible accounts falls back to the chats of all
    // accounts. showAllChats stays false in that case.
    if (!TextUtils.isEmpty(selectedUuid) && accountUuidList.contains(selectedUuid)) {
      List<String> selectedUuids = new ArrayList<String>();
      selectedUuids.add(selectedUuid);
      cursor = ChatsUtils.getChatsWithPreview(this, selectedUuids.toArray(new String[selectedUuids.size()]));
    } else {
      if (accountUuidList.size() > 0) {
        String[] accountUuids = accountUuidList.toArray(new String[accountUuidList.size()]);
        if (accountUuids != null) {
          cursor = ChatsUtils.getChatsWithPreview(this, accountUuids);
        }
      }
    }
    // Chats stored under the account uuid "user" are added to every view, whichever account is
    // selected.
    unknownChatCursor = ChatsUtils.getChatsWithPreview(this, new String[] { "user" });
    // MergeCursor lists the "user" rows first and skips a null cursor, which occurs when there are
    // no visible accounts.
    return new MergeCursor(new Cursor[] { unknownChatCursor, cursor });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Log.d(TAG, "onCreateOptionsMenu");
    MenuInflater mi = getSupportMenuInflater();
    mi.inflate(R.menu.chats_options_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @SuppressLint("NewApi")
  public void onGroupItemClick(MenuItem item) {
    
    switch (item.getItemId()) {
      default:
        break;
    }
  }

  /**
   * The home button and both toggle items share one branch that opens or closes the drawer.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
      case R.id.menu_chats_toggle:
      case R.id.menu_lobby_toggle:
        if (drawerLayout.isDrawerOpen(accountListView)) {
          drawerLayout.closeDrawers();
        } else {
          drawerLayout.openDrawer(accountListView);
        }
        break;
      case R.id.menu_settings:
        startActivity(new Intent(this, PreferenceActivity.class));
        break;
      case R.id.menu_chats_select_contact:
        NavigationUtils.finishAllAndStartTabFragmentActivity(this);
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Remembers the pressed row id and offers an info entry plus delete. The announcement chat gets
   * no items at all. Item ids reuse string resource ids, which onContextItemSelected matches
   * against.
   */
  @Override
  public void onCreateContextMenu(android.view.ContextMenu menu, android.view.View v,
        android.view.ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    selectedChatId = info.id;
    final String subjectUuid = ChatsUtils.getSubjectUuid(this, info.id);
    if (!ChatsContract.Announce.SUBJECT_UUID.equals(subjectUuid)) {
      // Group subjects get the chat-info entry, and any other subject gets contact info.
      if (XMPPHelper.isGroupUuid(subjectUuid)) {
        menu.add(0, R.string.menu_chat_info, 1, R.string.menu_chat_info);
      } else {
        menu.add(0, R.string.menu_contact_info, 1, R.string.menu_contact_info);
      }
      menu.add(0, R.string.menu_delete_chat, 2, R.string.menu_delete_chat);
    }
  }
  
  /**
   * Returns false for ids it does not own, so the framework can pass them on.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
    case R.string.menu_contact_info:
    case R.string.menu_chat_info:
      openChatInfo(selectedChatId);
      selectedChatId = -1;
      break;
    case R.string.menu_delete_chat:
      deleteChat(selectedChatId);
      break;
    default:
      handled = false;
    }
    return handled;
  }

  /**
   * Deletes the chat's message media, messages and chat row, in that order. For group chats it
   * also deletes the group row and the group's profile and profile-media rows. Both uuids are
   * looked up by chat id before the chat row is deleted.
   */
  private void deleteChat(long id) {
    String subjectUuid = ChatsUtils.getSubjectUuid(this, id);
    String accountUuid = ChatsUtils.getAccountUuid(this, id);
    getContentResolver().delete(MediaContract.MessageMedia.CONTENT_URI, "chat_id=" + id, null);
    getContentResolver().delete(ChatsContract.Messages.CONTENT_URI, "chat_id=" + id, null);
    getContentResolver().delete(ChatsContract.Chats.CONTENT_URI, "_id=" + id, null);
    if (XMPPHelper.isGroupUuid(subjectUuid)) {
      getContentResolver().delete(
        ProfilesContract.Groups.CONTENT_URI, 
        "account_uuid=? AND group_uuid=?",
        new String[] {accountUuid, subjectUuid});
      // Group profile and profile-media rows are keyed by subject and account joined with a comma.
      // For example, group g1 in account a1 gives the uuid "g1,a1".
      getContentResolver().delete(
        MediaContract.ProfileMedia.CONTENT_URI, 
        "uuid=?",
        new String[] {subjectUuid + "," + accountUuid});
      getContentResolver().delete(
        ProfilesContract.Profiles.CONTENT_URI, 
        "uuid=?",
        new String[] {subjectUuid + "," + accountUuid});
    }
  }

  /**
   *  Build an intent that starts ChatActivity.
   */
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    Cursor cursor = null;
    // The list row id is the chat _id. The chat is read again so that its type and both uuids can
    // be passed to ChatActivity. A missing row opens nothing, and the cursor is closed in both
    // cases.
    cursor = getContentResolver().query(ChatsContract.Chats.CONTENT_URI, CHAT_COLUMNS, "_id=" + id, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        Intent intent = new Intent(this, ChatActivity.class);
        int chatType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        intent.putExtra("type", chatType);
        intent.putExtra("account_uuid", 
          cursor.getString(cursor.getColumnIndexOrThrow("account_uuid")));
        intent.putExtra("subject_uuid", 
          cursor.getString(cursor.getColumnIndexOrThrow("subject_uuid")));
        startActivity(intent);
      }
      cursor.close();
    }
  }

  /**
   * Finishes this activity after starting AddPhoneNumberActivity, so back does not return to an
   * empty lobby.
   */
  @SuppressLint("InlinedApi")
  private void openAddPhoneNumber() {
    Intent intent = new Intent(getBaseContext(), AddPhoneNumberActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    finish();
  }

  /**
   * Chat type 1 opens GroupInfoActivity and any other type opens ContactInfoActivity. Nothing
   * opens when either uuid is empty or the row is gone.
   */
  private void openChatInfo(long id) {
    Cursor cursor = null;
    cursor = getContentResolver().query(ChatsContract.Chats.CONTENT_URI, CHAT_COLUMNS, "_id=" + id, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        int chatType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        String accountUuid = cursor.getString(cursor.getColumnIndexOrThrow("account_uuid"));
        String subjectUuid = cursor.getString(cursor.getColumnIndexOrThrow("subject_uuid"));
        if (!TextUtils.isEmpty(subjectUuid) && !TextUtils.isEmpty(accountUuid)) {
          Intent intent;
          if (1 == chatType) {
            intent = new Intent(this, GroupInfoActivity.class);
          } else {
            intent = new Intent(this, ContactInfoActivity.class);
          }
          intent.putExtra("account_uuid", accountUuid);
          intent.putExtra("subject_uuid", subjectUuid);
          startActivity(intent);
        }
      }
      cursor.close();
    }
  }

  /**
   * Outside classes reach this through the static openApkUpdate(instance, url) overload.
   */
  private void openApkUpdate(String url) {
    Intent intent = new Intent(this, UpdateApkActivity.class);
    intent.putExtra("apk_url", url);
    startActivity(intent);
  }
  
  /**
   * Shows the pending request count, and a count of zero or less hides the badge.
   */
  private void updateDalmemexConnectBadge() {
    if (dalmemexConnectBadge != null) {
      int count = DalmemexConnectUtils.getDalmemexConnectRequestCount(this);
      if (count <= 0) {
        dalmemexConnectBadge.setVisibility(View.GONE);
      } else {
        dalmemexConnectBadge.setText(String.valueOf(count));
        dalmemexConnectBadge.setVisibility(View.VISIBLE);
      }
    }
  }
  
  private void updateNoticeBadge() {
    if (noticeBadge != null) {
      int count = getNoticeCount(this);
      if (count <= 0) {
        noticeBadge.setVisibility(View.GONE);
      } else {
        noticeBadge.setText(String.valueOf(count));
        noticeBadge.setVisibility(View.VISIBLE);
      }
    }
  }
  
  /**
   * Counts the rows of the transfer-notice cursor and then closes it. A null cursor counts as 0.
   */
  public static int getNoticeCount(Context context) {
    int count = 0;
    Cursor cursor = DalmemexNumberHelper.getAllTransferNotice(context);
    if (cursor != null) {
      count += cursor.getCount();
      cursor.close();
    }
    return count;
  }

  @SuppressLint("NewApi")
  public static void setDrawerLeftEdgeSize(Activity activity, DrawerLayout drawerLayout,
      float displacement) {
  }

  /**
   * Creates each managed dialog once per id. Content that changes per show, such as messages and
   * positive-button listeners, is filled in by onPrepareDialog before every show. Ids: 1000
   * progress, 1001 transfer notice, 1002 update, 1003 download confirm, 1004 to 1006 connect
   * notices, 1007 and 1008 errors.
   */
  @Override
  @Deprecated
  protected Dialog onCreateDialog(int id) {
    Dialog result = null;
    switch (id) {
      case 1000:
        ProgressDialog progressDialog = new ProgressDialog(this);
        result = progressDialog;
        progressDialog.setCancelable(false);
        break;
      case 1001:
        // This message is whatever dialogMessage held when the dialog was first created.
        // onPrepareDialog replaces it on every show.
        result =
            new AlertDialog.Builder(this).setTitle(R.string.notice_title)
                .setMessage(dialogMessage)
                .setPositiveButton(R.string.ok, null).setCancelable(false).create();
        break;
      case 1002:
        // The OK button has no listener here. onPrepareDialog replaces it with one built from the
        // bundle's url and size.
        result =
            new AlertDialog.Builder(this).setTitle(R.string.dialog_title_update).setMessage(
                R.string.dialog_message_update)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, new LobbyForceUpdateCancelListener(this))
                .setCancelable(false).create();
        break;
      case 1003:
        result =
            new AlertDialog.Builder(this).setTitle(R.string.dialog_title_wifi_off).setMessage(
                R.string.confirm_download).setPositiveButton(R.string.ok, new LobbyDownloadConfirmListener(this))
                .setCancelable(false).create();
        break;
      case 1004:
        result =
            new AlertDialog.Builder(this).setTitle(R.string.dalmemex_connect_term_of_service_title)
                .setMessage(R.string.dalmemex_connect_term_of_service_message).setPositiveButton(
                    R.string.ok, new LobbyConnectTermsListener(this)).setCancelable(false).create();
        break;
      case 1005:
        result =
            new AlertDialog.Builder(this).setTitle(R.string.first_time_use_dalmemex_connect_title)
                .setMessage(R.string.first_time_use_dalmemex_connect_message).setPositiveButton(
                    R.string.ok, new LobbyFirstConnectListener(this)).setCancelable(false).create();
        break;
      case 1006:
        result =
            new AlertDialog.Builder(this).setTitle(R.string.dalmemex_connect_dialog_title)
                .setMessage(R.string.dalmemex_connect_term_of_service_message).setPositiveButton(
                    R.string.ok, new LobbyConnectDisabledListener(this)).setCancelable(false).create();
        break;
      case 1007:
        result = new AlertDialog.Builder(this).setIcon(R.drawable.ic_error)
                .setTitle(R.string.error).setMessage(R.string.err_dalmemex_receive_with_no_network)
                .setPositiveButton(R.string.ok, null).create();
        break;
      case 1008:
        result = new AlertDialog.Builder(this).setIcon(R.drawable.ic_error)
                .setTitle(R.string.error).setMessage(R.string.err_network_unavaliable)
                .setPositiveButton(R.string.ok, null).create();
        break;
      default:
        result = super.onCreateDialog(id);
        break;
    }
    return result;
  }

  /**
   * Ids 1001, 1002 and 1003 read the bundle without a null check, so they must be shown with
   * showDialog(id, bundle).
   */
  @Override
  @Deprecated
  protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
    Log.d(TAG, "onPrepareDialog(", id, ")");
    super.onPrepareDialog(id, dialog, bundle);
    switch (id) {
      case 1000:
        // Uses the bundle's "message" text. When the bundle or text is missing or empty, the
        // please-wait text is used instead.
        CharSequence dialogMessage = null;
        if (bundle != null) {
          dialogMessage = bundle.getCharSequence("message");
        }
        ((ProgressDialog) dialog).setMessage(TextUtils.isEmpty(dialogMessage)? getText(R.string.please_wait):dialogMessage);
        break;
      case 1001:
        final String accountUuid = bundle.getString("uuid");
        final AlertDialog transferredDialog = (AlertDialog) dialog;
        transferredDialog.setMessage(this.dialogMessage);
        // The positive button is replaced on every show so that it carries the current account
        // uuid.
        transferredDialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.continue_text),
            new LobbyTransferredContinueListener(this, accountUuid));
        break;
      case 1002:
        final String apkUrl = bundle.getString("url");
        final long apkSize = bundle.getLong("size");
        final AlertDialog updateDialog = (AlertDialog) dialog;
        updateDialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.continue_text),
            new LobbyForceUpdateContinueListener(this, apkSize, apkUrl));
        break;
      case 1003:
        long size = bundle.getLong("size");
        final AlertDialog wifiOffDialog = (AlertDialog) dialog;
        // size is in bytes and is shown as whole megabytes through integer division. For example,
        // 5,500,000 / 1024 / 1024 gives 5.
        wifiOffDialog.setMessage(getString(R.string.dialog_message_wifi_off, size / 1024 / 1024));
        break;
    }
  }

  /**
   * dismissDialog throws IllegalArgumentException for an id that was never shown, and that case is
   * ignored here.
   */
  protected void tryDismissDialog(int id) {
    try {
      dismissDialog(id);
    } catch (IllegalArgumentException e) {
    }
  }

  /**
   * Fills the message with an empty first argument and, as the second, the profile name in
   * parentheses, or an empty string when there is no name. A name Ann gives "(Ann ) ". The text
   * goes through dialogMessage because onPrepareDialog reads it from there.
   */
  private void showTransferredDialog(String accountUuid) {
    Log.d(TAG, "show transferred: ", accountUuid);
    dialogMessage =
        getString(R.string.dialog_title_transferred, "", TextUtils
              .isEmpty(AccountsUtils.getProfileName(this, accountUuid)) ? "" : "("
              + AccountsUtils.getProfileName(this, accountUuid)
              + " ) ");
    Bundle data = new Bundle();
    data.putString("uuid", accountUuid);
    showDialog(1001, data);
  }

  /**
   * Runs at most one check per hour. The next time is moved an hour ahead before the request
   * starts, so a check at 10:00 makes a resume at 10:30 skip, while one at 11:01 runs. The handler
   * is stored in the shared payload so that the reply reaches this instance.
   */
  private void checkForceUpdate() {
    if (isForceUpdateDue()) {
      Log.d(TAG, "running check force update...");
      setNextCheckTime(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS);
      forceUpdatePayload.handler = handler;
      if (mUseNewForceUpdate) {
        SubmitForceUpdateRequest.start(this, forceUpdatePayload, MSG_ID_CHECK_FORCE_UPDATE);
      } else {
        QueryLatestVersionRequest.start(this, forceUpdatePayload,
            MSG_ID_CHECK_FORCE_UPDATE);
      }
    }
  }

  private void setNextCheckTime(long timeInMillis) {
    Log.d(TAG, "force update next check :", DateFormat.format(
        "yyyy-MM-dd hh:mm:ss", timeInMillis));
    nextUpdateCheckTime = timeInMillis;
  }

  /**
   * Due when now is past the stored time, or more than an hour before it, which covers a clock set
   * backwards. With the stored time 11:00, now 10:30 is not due, but 09:30 is due because it is
   * before 10:00.
   */
  private boolean isForceUpdateDue() {
    Log.d(TAG, "isNextCheckUpdate at :", DateFormat.format(
        "yyyy-MM-dd hh:mm:ss", nextUpdateCheckTime));
    long now = System.currentTimeMillis();
    return now > nextUpdateCheckTime || now < nextUpdateCheckTime - DateUtils.HOUR_IN_MILLIS;
  }

  /**
   * Reads the lookup result from forceUpdatePayload. With result 200, any jid that differs from
   * prefs.username, ignoring case, counts as registered elsewhere. The last such item's uuid gets
   * the transferred dialog, and the jid refresh stops. Otherwise, fewer jids than enabled visible
   * accounts stops the refresh and starts a rebind. A failed result leaves jidCount at 0, so any
   * enabled account triggers the rebind.
   */
  private void handleOldJidQueryResult() {
    Log.d(TAG, "onQueryOldJidCompleted");
    
    boolean msisdnIsRegisterOnOtherDevice = false;
    int jidCount = 0;
    if (forceUpdatePayload.bundle != null && 200 == forceUpdatePayload.resultCode) {
      ArrayList<Parcelable> jids = 
          forceUpdatePayload.bundle.getParcelableArrayList("items");
      jidCount = jids == null? 0 : jids.size();
      if (jidCount > 0) {
        final String username = prefs.username;
        String uuid = null;
        for (Parcelable parcelable : jids) {
          // Each element is cast to QueryProfileRequest.Item, and any other Parcelable type would
          // throw ClassCastException.
          QueryProfileRequest.Item item = (QueryProfileRequest.Item)parcelable;
          if (!item.jid.equalsIgnoreCase(username)) {
            msisdnIsRegisterOnOtherDevice = true;
            uuid = item.uuid;
          }
        }
        if (msisdnIsRegisterOnOtherDevice) {
          showTransferredDialog(uuid);
          mStopRefreshJid  = true;
        }
      }
    }
    Log.d(TAG, "msisdnIsRegisterOnOtherDevice,=", msisdnIsRegisterOnOtherDevice);
    if (!msisdnIsRegisterOnOtherDevice){
      final List<String> visibleAccounts = AccountsUtils.getEnabledVisibleAccountUuids(this);
      Log.d(TAG, "jids.size()=", jidCount, 
          " visible_accounts.size()=", visibleAccounts.size());
      if (jidCount < visibleAccounts.size()) {
        Log.d(TAG, "Error in profile's jid. Re-bind.");
        mStopRefreshJid  = true;
        SubmitBindJidRequest.start(LobbyActivityNew.this, null, 0);
        handler.sendEmptyMessage(MSG_ID_STOP_REFRESH_JID);
      }
    }
  }
  
  /**
   * Runs on the handler's thread. Update and number-lookup cases take their data from
   * forceUpdatePayload rather than from the message.
   */
  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
      case MSG_ID_REFRESH_LIST:
        Log.d(TAG, "case MSG_ID_REFRESH_LIST");
        updateListCursor();
        break;
      case MSG_ID_REFRESH_ACCOUNT_LIST:
        // Redraws the existing items without rebuilding them. MSG_ID_ACCOUNTS_MOVED is the id that
        // rebuilds the account list.
        accountAdapter.notifyDataSetChanged();
        final TextView headerCountView = (TextView) drawerLayout.findViewById(R.id.header_all_chats_count);
        int allUnReadCount = 0;
        for (String accountUuid : AccountsUtils.getVisibleAccountUuids(this)) {
          if (!TextUtils.isEmpty(accountUuid)) {
            allUnReadCount += ChatsUtils.getUnreadChatsCount(this, accountUuid);
          } 
        }
        if (allUnReadCount > 0) {
          headerCountView.setText("" + allUnReadCount);
          headerCountView.setVisibility(View.VISIBLE);
        } else {
          headerCountView.setVisibility(View.GONE);
        }
        break;
      case MSG_ID_QUERY_OLD_JID_COMPLETED:
        handleOldJidQueryResult();
        break;
      case MSG_ID_REFRESH_JID:
        Log.i(TAG, "case MSG_ID_REFRESH_JID");
        // Only schedules the runnable, without checking mStopRefreshJid here.
        handler.postDelayed( mRefreshJidRunnable, DateUtils.MINUTE_IN_MILLIS );
        break;
      case MSG_ID_STOP_REFRESH_JID:
        mStopRefreshJid = true;
        break;
      case MSG_ID_SELECT_ACCOUNT:
        int position = msg.arg1;
        if (position < 0) {
          selectAllAccounts();
        } else {
          selectAccount(position);
        }
        break;
      case MSG_ID_REFRESH_PENDING_BADGES:
        updateDalmemexConnectBadge();
        updateNoticeBadge();
        break;
      case MSG_ID_ACCOUNTS_MOVED:
        final List<String> justExpired = AccountsUtils.getJustExpiredAccountUuids(this);
        Log.d(TAG, "count=", justExpired.size());
        for (String accountUuid : justExpired) {
          showTransferredDialog(accountUuid);
        }
        updateAccountCursor();
        break;
      case MSG_ID_STARTACTIVITY:
        if (msg.obj instanceof Intent) {
          startActivity((Intent) msg.obj);
        }
        break;
      case MSG_ID_CHECK_FORCE_UPDATE:
        // A null bundle leaves the payload untouched and does nothing.
        if (forceUpdatePayload.bundle != null) {
          int result = forceUpdatePayload.resultCode;
          Bundle data = forceUpdatePayload.bundle;
          Log.i(TAG, "MSG_ID_CHECK_FORCE_UPDATE result code = " + result);
          Log.d(TAG, " MSG_ID_CHECK_FORCE_UPDATE bundle = " + data);
          // Reset after data has taken the bundle, so the payload is clear for the next request.
          forceUpdatePayload.reset();

          switch (result) {
            // Only result 200 with force_update true shows dialog 1002. It passes the bundle's url
            // and size on to onPrepareDialog.
            case 200:
              ReportUtils.getInstance().clear();
              if (data.getBoolean("force_update")) {
                Log.d(TAG, "URL=", data.getString("url"), ", size=",
                    data.getLong("size"));
                showDialog(1002, data);
              }
              break;
            default:
              break;
          }
        }
        break;  
      case MSG_ESTABLISH_DALMEMEX_COMPLETED:
        // Dismisses the progress dialog from the query whether or not it is showing.
        tryDismissDialog(1000);
        Bundle data = forceUpdatePayload.bundle;
        forceUpdatePayload.reset();
        if (data != null) {
          if (data.getBoolean("success")) {
            Log.d(TAG, "Dalmemex connect is enabled");
            // A dalmemex_connect value of 2 shows dialog 1005 on first use and opens the grid
            // screen after that. A value of 1 queries the next pending number, or shows 1006 when
            // none are left. Other values, and a failed result, show error 1008.
            final int dalmemexConnectRequested = data.getInt("dalmemex_connect");
            final String dalmemexNumber = data.getString("dalmemex_number");
            AccountsUtils.setDalmemexConnect(this, dalmemexNumber, dalmemexConnectRequested);
            // The answered number is removed before the branch below, so get(0) picks a number not
            // yet answered.
            this.pendingDalmemexNumbers.remove(dalmemexNumber);
            if (2 == dalmemexConnectRequested) {
              // The first-use flag defaults to true when it has never been stored.
              if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).
                  getBoolean("first_time_use_dalmemex_connect", true)) {
                showDialog(1005);
              }
              else {
                startActivity(new Intent(this, DalmemexConnectGridActivityNew.class));
              }
            } else if (1 == dalmemexConnectRequested) {
              // check pending
              if (pendingDalmemexNumbers.size() != 0) {
                showDialog(1000);
                // Sends this same message id again, so the case repeats until the pending list is
                // empty or a reply takes another branch.
                QueryDalmemexNumberJidRequest.start(forceUpdatePayload,
                    MSG_ESTABLISH_DALMEMEX_COMPLETED, pendingDalmemexNumbers.get(0));
              } else {
                Log.d(TAG, "Dalmemex connect is disabled");
                showDialog(1006);
              }
            } else {
              showDialog(1008);
            }
          } else {
            showDialog(1008);
          }
        }
        break;
      default:
        break;
    }
  }
  
  /**
   * These static accessors let helper classes in other packages reach private fields and methods
   * of an instance.
   */
  public static MyHandler getHandler(LobbyActivityNew instance) {
    return instance.handler;
  }

  public static AsyncRequest.Payload getForceUpdatePayload() {
    return LobbyActivityNew.forceUpdatePayload;
  }

  public static void openApkUpdate(LobbyActivityNew instance, String url) {
    instance.openApkUpdate(url);
  }

  public static ListView getAccountListView(LobbyActivityNew instance) {
    return instance.accountListView;
  }

  public static DrawerLayout getDrawerLayout(LobbyActivityNew instance) {
    return instance.drawerLayout;
  }

  public static LobbyAccountAdapter getAccountAdapter(LobbyActivityNew instance) {
    return instance.accountAdapter;
  }

  /**
   * Rebuilds the chat cursor; true when one was built.
   */
  public static boolean updateListCursor(LobbyActivityNew instance) {
    return instance.updateListCursor();
  }
  
  static {
    // Runs once per class load, so the payload and the next check time are shared by all
    // instances.
    LobbyActivityNew.forceUpdatePayload = new AsyncRequest.Payload();
    LobbyActivityNew.nextUpdateCheckTime=0;
  }

  /**
   * Refreshes the chat list shortly after the chats table changes.
   */
  public static class ChatsObserver extends ContentObserver {
    final LobbyActivityNew activity;

    /**
     * Gives ContentObserver the activity's handler, so onChange runs on that handler's thread.
     */
    public ChatsObserver(LobbyActivityNew activity) {
      super(LobbyActivityNew.getHandler(activity));
      this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
      // The 200 ms delay lets a burst of writes land before the rebuild,
      // yet every change still posts its own message.
      LobbyActivityNew.getHandler(activity).sendEmptyMessageDelayed(MSG_ID_REFRESH_LIST, 200L);
    }

    /**
     * Overridden with the same delayed refresh, so the uri-carrying callback does not depend on
     * forwarding to the one-argument version.
     */
    @Override
    public void onChange(boolean selfChange, Uri uri) {
      LobbyActivityNew.getHandler(activity).sendEmptyMessageDelayed(MSG_ID_REFRESH_LIST, 200L);
    }
  }
}
