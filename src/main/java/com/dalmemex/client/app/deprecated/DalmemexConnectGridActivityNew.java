/*
 * Shows a paged grid of users for a chosen country, with results arriving as messages that
 * handleMessage processes. onResume requests the per-country totals, or replays a copy cached in
 * preferences. processCountryResponse splits those totals into the drawer's major and minor
 * country lists, and then the first user-list page is requested. Each MSG_USERLIST_LOAD_FINISHED
 * copies breakdownHelper's cached users into the grid and advances page, and an idle scroll
 * requests the next page; choosing a country in the drawer resets paging and starts over. Tapping
 * a user opens an invite dialog, and checkDalmemexConnect chooses between chat, invite and legacy
 * managed dialogs, queuing uuids in pendingUuids while an account status query is outstanding.
 */
package com.dalmemex.client.app.deprecated;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.dalmemex.client.R;
import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.account.phonenumber.AddPhoneNumberActivity;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.app.contact.SelectDalmemexNumContactActivity;
import com.dalmemex.client.app.contact.SelectContactActivity;
import com.dalmemex.client.app.fragment.dialog.CCInviteDialogFragmentNew;
import com.dalmemex.client.app.preferences.AccountsPrefActivity;
import com.dalmemex.client.controller.RequestTimer;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.widget.DalmemexConnectGridCountryAdapter;
import com.dalmemex.client.widget.DalmemexConnectGridCountryAdapter.Data;
import com.dalmemex.client.widget.DalmemexConnectUserAdapter;
import com.dalmemex.client.widget.PopupAccountAdapter;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.provider.ProfilesContract.Events;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.request.AsyncRequest.Payload;
import com.dalmemex.request.QueryDalmemexNumberJidRequest;
import com.dalmemex.util.CCBreakdownHelper;
import com.dalmemex.util.CCBreakdownHelper.DalmemexConnectUuid;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.CountryUtils.CountryData;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import unnamed.ViewClickListener;
import unnamed.InviteButtonListener;
import unnamed.PlaybackCompletionListener;
import unnamed.InviteFinishListener;
import unnamed.DrawerToggleHelper;
import unnamed.GroupClickListener;
import unnamed.ChildClickListener;
import unnamed.IqCallbackImpl;
import unnamed.AccountPickListener;
import unnamed.ChaatzDisabledListener;
import unnamed.NotChaatzCancelListener;
import unnamed.NotChaatzConfirmListener;
import unnamed.ProfileObserverImpl;
import unnamed.CountryComparator;

/**
 * Implements the grid's scroll and item-click callbacks itself, and MyHandler.Callback so that
 * handler delivers its messages to handleMessage on this instance.
 */
public class DalmemexConnectGridActivityNew extends BaseActivity
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, MyHandler.Callback {

    private static final String LOG_TAG = "DalmemexConnectGridActivity";

    /**
     * Values of the "action" intent extra. The value selects the options menu and is passed on to
     * the invite dialog.
     */
    public static final int ACTION_PREVIEW = 1;
    public static final int ACTION_NORMAL = 2;

    /**
     * Message ids handled by handleMessage. MSG_TIMEOUT is shared by both RequestTimers, so either
     * one expiring shows the same time-out dialog.
     */
    public static final int MSG_USERLIST_LOAD_FINISHED = 103;
    private static final int MSG_TIMEOUT = 104;
    private static final int MSG_INVALIDATE_OPTIONS_MENU = 110;
    public static final int MSG_RESULT = 120;
    /**
     * Delivered for the QueryDalmemexNumberJidRequest that checkDalmemexConnect starts with the
     * shared payload.
     */
    private static final int MSG_QUERY_CHAATZCONNECT_STATUS_FINISHED = 31;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; ids
     * without a case there go to the superclass.
     */
    private static final int DIALOG_GENERAL_PROGRESS = 1000;
    public static final int DIALOG_ACCOUNT_PICKER = 1001;
    private static final int DIALOG_DALMEMEX_NUMBER_EXISTS = 1003;
    private static final int DIALOG_DALMEMEX_DISABLED = 1004;
    public static final int DIALOG_NOT_DALMEMEX = 1007;
    private static final int DIALOG_NETWORK_ERROR = 1101;
    private static final int DIALOG_NO_NETWORK = 1102;
    private static final int DIALOG_TIME_OUT = 1103;

    /**
     * First visible grid position above which the scroll-to-top button appears: position 31 shows
     * it, position 30 hides it.
     */
    private static final int SHOW_TO_TOP_BUTTON_THRESHOLD = 30;

    /**
     * Static, so every instance of this activity shares it. cleanUpResources sets it to null,
     * which is why onCreate and onResume rebuild it when needed; its handler is attached in
     * onResume and cleared in onPause.
     */
    private static Payload payload = new Payload();
    private ActionBarDrawerToggle drawerToggle;
    private View actionBarView;
    private TextView titleView;
    private GridView userGrid = null;
    private DalmemexConnectUserAdapter userAdapter = null;

    /**
     * Both are built with 30000 ms and a 1000 ms tick and post MSG_TIMEOUT to handler. onPause
     * stops and clears them, and totalTimer is only started when no cached total exists.
     */
    private RequestTimer totalTimer, userListTimer;

    /**
     * Holds the paged user data and the filter of own accounts; it is reset whenever a country is
     * selected.
     */
    private CCBreakdownHelper breakdownHelper = new CCBreakdownHelper();

    private MyHandler handler = new MyHandler(this);
    // Stores uuid which query has not been finished
    private List<DalmemexConnectUuid> pendingUuids = new ArrayList<DalmemexConnectUuid>();

    private int action = ACTION_NORMAL;

    /**
     * Next user-list page to request. It starts at 1, goes up on each MSG_USERLIST_LOAD_FINISHED,
     * and returns to 1 in onPause and selectCountry.
     */
    private int page = 1;

    private String nationalNumber;

    private DrawerLayout drawerLayout;
    private ExpandableListView countryListView;

    private DalmemexConnectGridCountryAdapter countryAdapter;
    /**
     * ISO code, name and title of the selected country. "ALL" is the starting code, and
     * selectCountry passes the adapter a flag for whether the selection is "ALL".
     */
    private String countryCode = "", countryName = "", countryTitle = "";
    private Button scrollToTopButton;

    /**
     * Last values reported by the scroll callbacks. visibleItemCount and scrollState gate
     * maybeRequestNextPage, and -1 means no scroll state has been reported yet.
     */
    private int firstVisibleIndex = 0;
    private int visibleItemCount = 0;
    private int scrollState = -1;

    /**
     * True while a user-list page is in flight. It starts true, so no next-page request can go out
     * before the first MSG_USERLIST_LOAD_FINISHED clears it.
     */
    private boolean loading = true;

    private ArrayList<String> filterAccountUuids = new ArrayList<String>();
    /**
     * Bundle key under which the account-picker dialog expects its list of account strings.
     */
    private final String accountListKey = "ac";

    /**
     * Countries with fewer than 30 users go to minorCountries and the rest to majorCountries,
     * which also gets a trailing OTHERS entry; processCountryResponse rebuilds both lists.
     */
    List<Data> majorCountries = new ArrayList<Data>();
    List<Data> minorCountries = new ArrayList<Data>();
    /**
     * Sum of the minorCountries counts, used as the count of the OTHERS entry.
     */
    private int othersCount = 0;

    private ContentObserver profileObserver = null;

    /**
     * Set once in onCreate from whether the dalmemex_connect_total preference is non-empty. It
     * decides whether onResume replays that cached JSON and whether processCountryResponse starts
     * the user-list request itself.
     */
    private boolean hasCachedTotal = false;

    /**
     * Flag field indicates whether or not the dalmemex connect tutorial overlay is currently showing.
     */
    private boolean tutorialShowing = false;

    /**
     * At most one player is held at a time; it is replaced on each new playback and released in
     * onDestroy.
     */
    private MediaPlayer voicePlayer = null;

    private ServiceManager serviceManager;

    /** Static accessors let the listener classes reach this screen's private state. */
    public static MyHandler getHandler(DalmemexConnectGridActivityNew activity) {
        return activity.handler;
    }

    public static CCBreakdownHelper getBreakdownHelper(DalmemexConnectGridActivityNew activity) {
        return activity.breakdownHelper;
    }

    public static RequestTimer getTotalTimer(DalmemexConnectGridActivityNew activity) {
        return activity.totalTimer;
    }

    public static RequestTimer getUserListTimer(DalmemexConnectGridActivityNew activity) {
        return activity.userListTimer;
    }

    public static DalmemexConnectGridCountryAdapter getCountryAdapter(DalmemexConnectGridActivityNew activity) {
        return activity.countryAdapter;
    }

    public static void selectCountryFor(DalmemexConnectGridActivityNew activity, Data countryData) {
        activity.selectCountry(countryData);
    }

    public static int getAction(DalmemexConnectGridActivityNew activity) {
        return activity.action;
    }

    public static ArrayList<String> getFilterAccountUuids(DalmemexConnectGridActivityNew activity) {
        return activity.filterAccountUuids;
    }

    public static void checkDalmemexConnectFor(DalmemexConnectGridActivityNew activity, DalmemexConnectUuid ccUuid, String accountUuid) {
        activity.checkDalmemexConnect(ccUuid, accountUuid);
    }

    public static void openChatActivityFor(DalmemexConnectGridActivityNew activity, String accountUuid, String jid) {
        activity.openChatActivity(accountUuid, jid);
    }

    /**
     * Reads the action extra (ACTION_NORMAL when absent), starts on the ALL country, and wires the
     * custom action bar, the grid, the drawer and its country list. No request is sent here;
     * requests wait for onResume, which relies on the serviceManager set below.
     */
    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (null != intent) {
            action = intent.getIntExtra("action", ACTION_NORMAL);
        }
        setContentView(R.layout.dalmemex_connect_grid_fragment);

        countryCode = "ALL";
        countryName = getString(R.string.all_countries);
        countryTitle = CountryUtils.getCountryNameByIsoName(getApplicationContext(), countryCode);

        scrollToTopButton = (Button) findViewById(R.id.scroll_to_top_button);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_dalmemex_connect_v2);
        actionBarView = actionBar.getCustomView();
        TextView btnCc = (TextView) actionBarView.findViewById(R.id.actionbar_cc);
        btnCc.setEllipsize(TextUtils.TruncateAt.END);
        actionBarView.setOnClickListener(clickListener);

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        titleView = (TextView) actionBarView.findViewById(R.id.actionbar_cc);
        titleView.setText(countryTitle);

        userGrid = (GridView) findViewById(R.id.user_grid);
        // Tablets get three columns and other devices two; the same count is passed to the
        // adapter.
        int columnsCount = MyPhoneUtils.isTablet() ? 3 : 2;
        userGrid.setNumColumns(columnsCount);

        userAdapter = new DalmemexConnectUserAdapter(getApplicationContext(),
                MainApplication.getInstance().getProfileManager(), columnsCount);
        userGrid.setAdapter(userAdapter);
        userGrid.setOnItemClickListener(this);
        userGrid.setOnScrollListener(this);

        if (null == breakdownHelper) {
            breakdownHelper = new CCBreakdownHelper();
        }
        // payload is static, and an earlier instance's cleanUpResources may have set it to null,
        // so it is rebuilt here.
        if (null == payload) {
            payload = new Payload();
        }
        if (null == handler) {
            handler = new MyHandler(this);
        }

        serviceManager = MainApplication.getServiceManager(this);
        // Must run after breakdownHelper exists, because loadFilterAccounts hands the filter to
        // it.
        loadFilterAccounts();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new DrawerToggleHelper(this, this, drawerLayout, R.drawable.ic_drawer, R.string.cc_open, R.string.cc_close);

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setHomeButtonEnabled(true);

        countryListView = (ExpandableListView) findViewById(R.id.left_drawer);

        countryListView.setOnGroupClickListener(new GroupClickListener(this));
        countryListView.setOnChildClickListener(new ChildClickListener(this));

        // Hide the change current number button
        findViewById(R.id.change_current_number_button).setVisibility(View.GONE);
        // Hide current number text view at the first time
        findViewById(R.id.your_current_number).setVisibility(View.GONE);

        // Only records whether a cached total exists; onResume reads the JSON itself again.
        hasCachedTotal = !TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString("dalmemex_connect_total", ""));
    }

    /**
     * Without an authenticated service it only shows the no-network dialog and registers nothing.
     * Otherwise it registers the observer and IQ callback, refreshes the drawer adapter and sends
     * the totals request. With no cached total it waits for the reply under totalTimer. With one,
     * it builds the drawer from the cache at once, then either requests the current page or, when
     * breakdownHelper needs no request, posts MSG_USERLIST_LOAD_FINISHED to show what is cached.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (null == payload) {
            payload = new Payload();
        }
        // Gives replies routed through the shared payload a handler for this instance; onPause
        // clears it again.
        payload.handler = handler;
        if (!serviceManager.mAdapter.isServiceAuthenticated()) {
            showDialog(DIALOG_NO_NETWORK);
        } else {
            Log.d(LOG_TAG, "onResume getAllCountries from iq.");

            showDialog(DIALOG_GENERAL_PROGRESS);

            if (null == profileObserver) {
                profileObserver = new ProfileObserverImpl(this);
            }
            ContentResolver cr = getContentResolver();
            if (null != cr) {
                cr.registerContentObserver(Events.CONTENT_URI, true, profileObserver);
            }
            supportInvalidateOptionsMenu();

            serviceManager.setActivity(this);
            serviceManager.registerIQCallback(iqCallback);

            // Creates countryAdapter on the first resume; processCountryResponse relies on it
            // being non-null.
            updateCountryAdapter();
            loadFilterAccounts();

            serviceManager.mAdapter.sendDalmemexConnectTotalRequest();
            if (!hasCachedTotal) {
                totalTimer = new RequestTimer(30000L, 1000L, handler, MSG_TIMEOUT);
                totalTimer.start();
            } else {
                String result = PreferenceManager.getDefaultSharedPreferences(
                        getApplicationContext()).getString("dalmemex_connect_total", "");
                processCountryResponse(result);

                if (breakdownHelper.needRequest()) {
                    showDialog(DIALOG_GENERAL_PROGRESS);
                    serviceManager.mAdapter.sendDalmemexConnectUserListRequest(countryCode, page);

                    userListTimer = new RequestTimer(30000L, 1000L, handler, MSG_TIMEOUT);
                    userListTimer.start();
                } else {
                    handler.sendEmptyMessage(MSG_USERLIST_LOAD_FINISHED);
                }
            }

        }
    }

    /**
     * Undoes onResume: detaches payload and the IQ callback, unregisters the observer, and stops
     * both timers so no MSG_TIMEOUT arrives while paused. page goes back to 1, so the next
     * onResume starts from the first page.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (null != payload) {
            payload.handler = null;
        }

        tryDismissDialog(DIALOG_GENERAL_PROGRESS);

        serviceManager.clearActivity(this);
        serviceManager.unregisterIQCallback(iqCallback);
        if (null != profileObserver) {
            getContentResolver().unregisterContentObserver(profileObserver);
        }

        if (null != totalTimer) {
            totalTimer.stopTimer();
            totalTimer = null;
        }
        if (null != userListTimer) {
            userListTimer.stopTimer();
            userListTimer = null;
        }

        page = 1;
    }

    @Override
    protected void onStop() {
        super.onStop();

        tryDismissDialog(DIALOG_GENERAL_PROGRESS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ((MainApplication) getApplication()).getProfileManager().flushTemporary();

        if (null != voicePlayer) {
            voicePlayer.release();
            voicePlayer = null;
        }
    }

    /**
     * Detaches adapters and listeners and sets view, helper and listener references to null, then
     * runs the superclass cleanup last. Afterwards handler, breakdownHelper, the country lists and
     * the static payload are null, so nothing may post to or read from this instance.
     */
    @Override
    protected void cleanUpResources() {
        if (null != countryListView) {
            countryListView.setAdapter((ExpandableListAdapter) null);
            countryListView.setOnGroupClickListener(null);
            countryListView.setOnChildClickListener(null);
            countryListView.setBackgroundResource(0);
            countryListView = null;
        }

        if (null != userAdapter) {
            userAdapter.clearData();
            userAdapter = null;
        }

        if (null != countryAdapter) {
            countryAdapter = null;
        }

        if (null != userGrid) {
            userGrid.setOnItemClickListener(null);
            userGrid.setAdapter(null);
            userGrid.setOnScrollListener(null);
            userGrid = null;
        }

        if (null != drawerLayout) {
            drawerLayout.setBackgroundResource(0);
            drawerLayout.setDrawerListener(null);
            drawerLayout = null;
        }

        if (null != scrollToTopButton) {
            scrollToTopButton.setBackgroundResource(0);
            scrollToTopButton.setOnClickListener(null);
            scrollToTopButton = null;
        }

        breakdownHelper.reset();
        breakdownHelper = null;

        payload = null;
        handler = null;

        profileObserver = null;

        majorCountries.clear();
        majorCountries = null;
        minorCountries.clear();
        minorCountries = null;

        iqCallback = null;

        drawerToggle = null;
        titleView = null;

        ViewUtils.unbindDrawables(actionBarView);
        actionBarView.setOnClickListener(null);
        actionBarView = null;

        getSupportActionBar().setDisplayShowCustomEnabled(false);

        serviceManager = null;

        clickListener = null;

        super.cleanUpResources();
    }

    /**
     * Rebuilds the menu on every call. ACTION_NORMAL and ACTION_PREVIEW inflate different menus,
     * and any other action leaves the menu empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(LOG_TAG, "onCreateOptionsMenu");
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        if (action == ACTION_NORMAL) {
            inflater.inflate(R.menu.dalmemex_connect_grid, menu);
        } else if (action == ACTION_PREVIEW) {
            inflater.inflate(R.menu.dalmemex_connect_grid_preview, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Home and select_country both toggle the country drawer. Each other handled item first ends
     * the tutorial state and unlocks the drawer that showTutorialOverlay locked closed, then opens
     * another screen; add_account also finishes this activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.select_country: {
                if (drawerLayout.isDrawerOpen(countryListView)) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(countryListView);
                }
                break;
            }
            case R.id.find_by_phone_number: {
                tutorialShowing = false;
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                Intent intent = new Intent(getBaseContext(), SelectContactActivity.class);
                intent.putExtra("action", SelectContactActivity.ACTION_FIND_FRIEND);
                startActivity(intent);
                break;
            }
            case R.id.find_by_dalmemex_number: {
                tutorialShowing = false;
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                Intent intent = new Intent(getBaseContext(), SelectDalmemexNumContactActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.add_account: {
                tutorialShowing = false;
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                openAddPhoneNumber();
                finish();
                break;
            }
            case R.id.chat: {
                tutorialShowing = false;
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                Intent intent = new Intent(this, TabFragmentActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.select_preferences: {
                tutorialShowing = false;
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                Intent intent = new Intent(this, AccountsPrefActivity.class);
                startActivity(intent);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks the preselected country from the device operator code and passes nationalNumber along;
     * country_code and uuid are sent as null.
     */
    private void openAddPhoneNumber() {
        int countryIndex = CountryUtils.getIndexByOpCode(MyPhoneUtils.getOpCode(this));
        String countryIso = null;
        Intent intent = new Intent(this, AddPhoneNumberActivity.class);
        intent.putExtra("country_index", countryIndex);
        intent.putExtra("country_code", countryIso);
        Log.d(LOG_TAG, "mNationalNumber : ", nationalNumber);
        intent.putExtra("national_number", nationalNumber);
        intent.putExtra("uuid", (String) null);
        startActivityForResult(intent, 101);
    }

    public void onClick(View v) {
        Log.d(LOG_TAG, "onClick(", v.getId(), ")");
        switch (v.getId()) {
            // Tapping the title toggles the drawer and, while the tutorial is up, ends it with a
            // 250 ms fade of the mask. The mask check after the toggle fades the mask out whenever
            // it is still visible, even when tutorialShowing was already false.
            case R.id.actionbar_cc_layout: {
                if (tutorialShowing) {
                    tutorialShowing = false;
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    View tutorialMask = findViewById(R.id.channel_list_mask);
                    Animation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(250);
                    tutorialMask.startAnimation(animation);
                    tutorialMask.setVisibility(View.GONE);
                }
                if (drawerLayout.isDrawerOpen(countryListView)) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(countryListView);
                }
                View tutorialMask = findViewById(R.id.channel_list_mask);
                if (tutorialMask != null && tutorialMask.getVisibility() == View.VISIBLE) {
                    Animation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(250);
                    tutorialMask.startAnimation(animation);
                    tutorialMask.setVisibility(View.GONE);
                }
                break;
            }
            // When the drawer is open this only closes it; the two current-number views are hidden
            // only when the drawer is being opened.
            case R.id.change_current_number_button: {
                if (drawerLayout.isDrawerOpen(countryListView)) {
                    drawerLayout.closeDrawers();
                    break;
                }
                drawerLayout.openDrawer(countryListView);
                findViewById(R.id.change_current_number_button).setVisibility(View.GONE);
                findViewById(R.id.your_current_number).setVisibility(View.GONE);
                break;
            }
            case R.id.scroll_to_top_button: {
                // A zero-distance smoothScrollBy stops any fling still running, so setSelection(0)
                // is not undone by leftover motion.
                userGrid.smoothScrollBy(0, 0);
                userGrid.setSelection(0);
                scrollToTopButton.setVisibility(View.INVISIBLE);
                break;
            }
            case R.id.tutorial_skip_button:
            // Both buttons end the tutorial the same way: they unlock the drawer, fade the mask
            // out over 250 ms and hide it.
            case R.id.tutorial_dismiss_button: {
                tutorialShowing = false;
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                View tutorialMask = findViewById(R.id.channel_list_mask);
                Animation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(250);
                tutorialMask.startAnimation(animation);
                tutorialMask.setVisibility(View.GONE);
                break;
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    /**
     * Clears the grid before the superclass handles the change, and forwards the change to
     * drawerToggle so the drawer indicator matches the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (userAdapter != null) {
            userAdapter.clearData();
        }
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Field initializers run before onCreate, so these listeners exist when onCreate and onResume
     * register them.
     */
    private View.OnClickListener clickListener = new ViewClickListener(this);

    private ServiceManager.IQCallBack iqCallback = new IqCallbackImpl(this);

    /**
     * On first use, builds countryAdapter from the current lists, which stay empty until a
     * response is processed, and attaches it to the drawer. Later calls hand the adapter the lists
     * and refresh it.
     */
    private boolean updateCountryAdapter() {
        Log.d(LOG_TAG, "updateCountryCursor()");

        if (null != countryAdapter) {
            countryAdapter.setCountryData(majorCountries, minorCountries);
            countryAdapter.notifyDataSetChanged();
        } else {
            countryAdapter = new DalmemexConnectGridCountryAdapter(getApplicationContext(),
                    majorCountries, minorCountries, 1);
            countryListView.setAdapter(countryAdapter);
        }

        return true;
    }

    /**
     * Parses the totals JSON, an object that maps ISO codes to user counts. Codes missing from
     * CountryUtils.COUNTRY_MAP are skipped, and a parse failure is only logged. For
     * {"US":120,"FR":12,"DE":5} with all three codes known, US goes to majorCountries, FR and DE
     * go to minorCountries, othersCount becomes 17, and an OTHERS entry with count 17 is then
     * appended to majorCountries.
     */
    private void processCountryResponse(String result) {
        Log.d(LOG_TAG, "processResponse resultStr = ", result);

        try {
            majorCountries.clear();
            minorCountries.clear();
            othersCount = 0;
            JSONObject resultJson = JsonHelper.stringToJSONObject(result);
            if (null != resultJson) {
                Iterator<?> it = resultJson.keys();
                CountryData country;
                while (it.hasNext()) {
                    String countryIso = (String) it.next();
                    int persons = JsonHelper.getIntFromJson(resultJson, countryIso);
                    country = CountryUtils.COUNTRY_MAP.get(countryIso);
                    if (null != country) {
                        Data data = new Data();
                        data.country = country;
                        data.count = persons;

                        // The test is strict: a country with exactly 30 users is major, and one
                        // with 29 is minor.
                        if (30 > data.count) {
                            Log.d(LOG_TAG, "add country data to 'others' ", data);
                            minorCountries.add(data);
                            othersCount += data.count;
                        } else {
                            Log.d(LOG_TAG, "add country data", data);
                            majorCountries.add(data);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Added even when the JSON was empty or failed to parse, so majorCountries always holds
        // the OTHERS entry.
        Data data = new Data();
        data.country = CountryUtils.COUNTRY_MAP.get("OTHERS");
        data.count = othersCount;
        majorCountries.add(data);

        // sortCountries sorts in place and returns the list it was given, so the field keeps the
        // same list object.
        majorCountries = sortCountries(majorCountries);
        minorCountries = sortCountries(minorCountries);

        countryAdapter.setCountryData(majorCountries, minorCountries);
        countryAdapter.notifyDataSetChanged();

        tryDismissDialog(DIALOG_GENERAL_PROGRESS);
        // With a cached total, onResume has already handled the user-list request after replaying
        // the cache, so a later live totals reply only refreshes the drawer. Without a cached
        // total, this first reply starts the user-list request, or shows cached users when
        // breakdownHelper needs no request.
        if (!hasCachedTotal) {
            if (breakdownHelper.needRequest()) {
                Bundle bundle = new Bundle();
                bundle.putCharSequence("message", getText(R.string.talking_with_server_please_wait));
                showDialog(DIALOG_GENERAL_PROGRESS, bundle);
                serviceManager.mAdapter.sendDalmemexConnectUserListRequest(countryCode, page);

                userListTimer = new RequestTimer(30000L, 1000L, handler, MSG_TIMEOUT);
                userListTimer.start();
            } else {
                handler.sendEmptyMessage(MSG_USERLIST_LOAD_FINISHED);
            }
        }
    }

    /**
     * Sorts with CountryComparator, then swaps ALL to the front and OTHERS to the end. A null or
     * empty list is returned unchanged.
     */
    private List<Data> sortCountries(List<Data> countries) {

        if (null != countries && !countries.isEmpty()) {
            Collections.sort(countries, new CountryComparator(this, null));

            for (int i = 0; i < countries.size(); i++) {
                if ("ALL".equals(countries.get(i).country.iso)) {
                    Collections.swap(countries, i, 0);
                }
                if ("OTHERS".equals(countries.get(i).country.iso)) {
                    Collections.swap(countries, i, countries.size() - 1);
                }
            }
        }
        return countries;
    }

    /**
     * Each managed dialog is created once per id and reused. Per-show content, such as the
     * progress message, the account list and the invite button, is set in onPrepareDialog.
     */
    @Deprecated
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Log.i(LOG_TAG, "onCreateDialog(", id, ")");
        Dialog dialog;
        DialogInterface.OnClickListener listener;
        switch (id) {
            case DIALOG_GENERAL_PROGRESS:
                // Cannot be cancelled by the user; the tryDismissDialog calls in this activity
                // close it.
                dialog = new ProgressDialog(this);
                dialog.setCancelable(false);
                break;
            case DIALOG_ACCOUNT_PICKER: {
                PopupAccountAdapter adapter = new PopupAccountAdapter(this);
                listener = new AccountPickListener(this, adapter);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.choose_account)
                        .setAdapter(adapter, listener)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                break;
            }
            // Built with a positive button that has no listener; onPrepareDialog replaces that
            // button each time the dialog is shown.
            case DIALOG_DALMEMEX_NUMBER_EXISTS: {
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dalmemex_number_exists)
                        .setMessage(R.string.would_you_like_to_switch_to_chat_or_cancel_and_invite)
                        .setPositiveButton(R.string.invite, null)
                        .setCancelable(false)
                        .create();
                break;
            }
            case DIALOG_DALMEMEX_DISABLED: {
                listener = new ChaatzDisabledListener(this);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.ok)
                        .setMessage(R.string.view_profile_disabled)
                        .setPositiveButton(R.string.invite, listener)
                        .setCancelable(false)
                        .create();
                break;
            }
            // Offers invite or cancel and cannot be dismissed without choosing one.
            case DIALOG_NOT_DALMEMEX: {
                listener = new NotChaatzConfirmListener(this);

                DialogInterface.OnClickListener cancelListener = new NotChaatzCancelListener(this);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.ok)
                        .setMessage(R.string.has_not_dalmemex_number_dums_question).setPositiveButton(R.string.invite, listener)
                        .setNegativeButton(R.string.cancel, cancelListener).setCancelable(false)
                        .create();
                break;
            }
            case DIALOG_NO_NETWORK:
                dialog = onCreateNoNetWorkAndReturnMainDialog();
                break;
            case DIALOG_TIME_OUT:
                dialog = onCreateTimeOutAndReturnMainDialog();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Deprecated
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog, Bundle args) {
        Log.i(LOG_TAG, "onPrepareDialog(", dialogId, ")");
        super.onPrepareDialog(dialogId, dialog, args);
        DialogInterface.OnClickListener listener;
        switch (dialogId) {
            // showDialog without a bundle, or with an empty message, falls back to please_wait;
            // processCountryResponse passes the talking_with_server text.
            case DIALOG_GENERAL_PROGRESS: {
                CharSequence message = null;
                if (null != args) {
                    message = args.getCharSequence("message");
                }
                ((ProgressDialog) dialog).setMessage(TextUtils.isEmpty(message) ? getText(R.string.please_wait) : message);
                break;
            }
            // Requires args holding the account list under accountListKey; the whole bundle is
            // also stored on the adapter.
            case DIALOG_ACCOUNT_PICKER:
                PopupAccountAdapter adapter = (PopupAccountAdapter) ((AlertDialog) dialog).getListView().getAdapter();
                adapter.bundle = args;
                adapter.setItems(args.getStringArrayList(accountListKey));
                break;
            case DIALOG_DALMEMEX_NUMBER_EXISTS: {
                // Requires a bundle with "dalmemex_number" and "uuid", as checkDalmemexConnect passes.
                // The listener is rebuilt on every show.
                String userJid = args.getString("dalmemex_number");
                String uuid = args.getString("uuid");
                listener = new InviteButtonListener(this, uuid, userJid);
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.invite), listener);
                break;
            }
        }
    }

    /**
     * Records the visible range for paging, and shows the scroll-to-top button only past
     * SHOW_TO_TOP_BUTTON_THRESHOLD.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {

        firstVisibleIndex = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;

        int visibility = (userGrid.getFirstVisiblePosition() > SHOW_TO_TOP_BUTTON_THRESHOLD) ? View.VISIBLE : View.GONE;
        scrollToTopButton.setVisibility(visibility);
    }

    /**
     * Every change of scroll state can trigger a page request through maybeRequestNextPage, not
     * only reaching the end of the list.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        maybeRequestNextPage();
    }

    /**
     * Requests the next page when the list is idle, shows items and no request is pending.
     */
    private void maybeRequestNextPage() {
        if (visibleItemCount > 0 && scrollState == SCROLL_STATE_IDLE && !loading) {
            // Setting loading first blocks further requests until MSG_USERLIST_LOAD_FINISHED
            // clears it. After the first page loads, page is 2 and loading is false; the next idle
            // scroll requests page 2 and sets loading, and that page's finish message moves page
            // to 3.
            loading = true;
            serviceManager.mAdapter.sendDalmemexConnectUserListRequest(countryCode, page);
        }
    }

    /**
     * Both actions open the invite dialog for the tapped uuid; a null item or any other action
     * does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(LOG_TAG, "parent : ", parent, "view : ", view, "position : ", position, "id : ", id);
        if (null != userAdapter.getItem(position)) {
            final DalmemexConnectUuid uuid = (DalmemexConnectUuid) userAdapter.getItem(position);
            if (action == ACTION_PREVIEW)
                openInviteDialog(uuid);
            else if (action == ACTION_NORMAL)
                openInviteDialog(uuid);
        }
    }

    // Loads the dalmemex numbers with dalmemex connect enabled and filters them out of the results
    private void loadFilterAccounts() {
        // The list instance is refilled rather than replaced, so references obtained through
        // getFilterAccountUuids see the new contents.
        if (null == filterAccountUuids) {
            filterAccountUuids = new ArrayList<String>();
        } else {
            filterAccountUuids.clear();
        }
        // The extra selection clause limits the result to numbers whose dalmemex_connect column is
        // 2.
        filterAccountUuids.addAll(AccountsUtils.getEnabledVisibleDalmemexNum(
                getApplicationContext(), " AND dalmemex_connect=2"));

        breakdownHelper.setFilterOutAccountUuid(filterAccountUuids);
    }

    /**
     * Clears the cached data and resets the request paging. Applies the specified country to the
     * UI and then initiates a new request.
     *
     * @param countryData The data for the specified country.
     */
    private void selectCountry(Data countryData) {
        // Clear cached dalmemex connect data, start over
        if (null != countryData) {
            // A null countryData does nothing. Paging and cached users are reset, and the old
            // timer is stopped, before any new request, so the earlier timer cannot time out the
            // new one.
            showDialog(DIALOG_GENERAL_PROGRESS);
            page = 1;
            breakdownHelper.reset();
            userGrid.setSelection(0);
            scrollToTopButton.setVisibility(View.GONE);

            loadFilterAccounts();
            if (null != userListTimer) {
                userListTimer.stopTimer();
            }
            drawerLayout.closeDrawer(countryListView);

            // Without authentication the new country is not applied: countryCode, the title and
            // the request stay as before while the no-network dialog shows.
            if (!serviceManager.mAdapter.isServiceAuthenticated()) {
                showDialog(DIALOG_NO_NETWORK);
            } else {
                // The log line runs before the assignment below, so it prints the previous code.
                userAdapter.setCountryBoolean("ALL".equals(countryData.country.iso));
                Log.d(LOG_TAG, "mCountryCode=", countryCode);
                countryCode = countryData.country.iso;
                countryName = countryData.country.name;
                countryTitle = countryData.country.name;
                titleView.setText(countryTitle);

                // page was reset above, so this always requests page 1.
                serviceManager.mAdapter.sendDalmemexConnectUserListRequest(countryCode, page);
                userListTimer = new RequestTimer(30000L, 1000L, handler, MSG_TIMEOUT);
                userListTimer.start();
            }
        }
    }

    /**
     * Does nothing while a clip is playing. Otherwise it releases any previous player and plays
     * voicePath on a new one. prepare() is synchronous, so the caller blocks until the source is
     * ready, and any setup failure is only logged and leaves the unstarted player in voicePlayer.
     */
    public void voiceIntroPlayBack(String voicePath) {
        if (null == voicePlayer || !voicePlayer.isPlaying()) {
            Log.d(LOG_TAG, "voiceIntroPlayBack url = " + voicePath);

            if (null != voicePlayer) {
                voicePlayer.release();
            }
            voicePlayer = new MediaPlayer();
            voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            voicePlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
            try {
                voicePlayer.setDataSource(voicePath);
                voicePlayer.prepare();
                voicePlayer.start();
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Acts only while playing; an idle player is kept until the next voiceIntroPlayBack or
     * onDestroy releases it.
     */
    public void stopPlayer() {
        if (null != voicePlayer && voicePlayer.isPlaying()) {
            voicePlayer.stop();
            voicePlayer.reset();
            voicePlayer.release();
            voicePlayer = null;
        }
    }

    /**
     * The fragment is tagged with its class name and receives action and an InviteFinishListener
     * bound to this activity.
     */
    private void openInviteDialog(DalmemexConnectUuid ccUuid) {
        DialogFragment fragment = CCInviteDialogFragmentNew.newInstance(ccUuid, action, new InviteFinishListener(this));
        fragment.show(getSupportFragmentManager(), fragment.getClass().getName());
    }

    /**
     * Decides what follows picking accountUuid for ccUuid. An unknown owner (empty or the literal
     * string "null") queues ccUuid and starts a status query that
     * MSG_QUERY_CHAATZCONNECT_STATUS_FINISHED answers. Otherwise, when the profile uuid is set and
     * differs from accountUuid, dalmemex_connect 2 leads to chat or invite, and any other value
     * shows DIALOG_NOT_DALMEMEX. An empty profile uuid, or one equal to accountUuid, does nothing.
     */
    private void checkDalmemexConnect(DalmemexConnectUuid ccUuid, String accountUuid) {
        String ownerUuid = AccountsUtils.getOwnerUuid(this, accountUuid); // Get
                                                                         // the
                                                                         // user
                                                                         // self
                                                                         // number
        if ("null".equals(ownerUuid) || TextUtils.isEmpty(ownerUuid)) {
            pendingUuids.add(ccUuid);
            // Uses the shared static payload, whose handler onResume sets and onPause clears.
            QueryDalmemexNumberJidRequest.start(payload, MSG_QUERY_CHAATZCONNECT_STATUS_FINISHED, accountUuid);
        } else if (!TextUtils.isEmpty(ccUuid.profileUuid)) {
            if (!accountUuid.equals(ccUuid.profileUuid)) {
                final boolean isRemoteDalmemexConnect = (2 == AccountsUtils
                        .getDalmemexConnect(getApplicationContext(), accountUuid));
                if (isRemoteDalmemexConnect) {
                    long chatId = ChatsUtils.getId(this, accountUuid, ccUuid.profileUuid);
                    // An existing chat with this profile brings up DIALOG_DALMEMEX_NUMBER_EXISTS.
                    // With none, the invite dialog opens directly.
                    if (0 < chatId) {
                        Bundle bundle = new Bundle();
                        bundle.putString("dalmemex_number", ccUuid.profileUuid);
                        bundle.putString("uuid", accountUuid);
                        showDialog(DIALOG_DALMEMEX_NUMBER_EXISTS, bundle);
                    } else {
                        openInviteDialog(ccUuid);
                    }
                } else {
                    showDialog(DIALOG_NOT_DALMEMEX);
                }
            }

        }
    }

    /**
     * Locks the drawer closed until a tutorial button, the title tap or a menu item unlocks it,
     * then inflates the overlay stub. The finger animation loops forever (repeat count -1) in 2000
     * ms sweeps from the title's height plus 300 px down to 0. A ViewStub can inflate only once,
     * and the first-time preference check in handleMessage keeps this to one call.
     */
    private void showTutorialOverlay() {
        tutorialShowing = true;
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        ViewStub stubTutorialMask = (ViewStub) findViewById(R.id.channel_list_mask_stub);
        stubTutorialMask.setLayoutResource(R.layout.cc_list_tutorial_overlay);
        stubTutorialMask.inflate();
        stubTutorialMask.setVisibility(View.VISIBLE);
        View actionBar = findViewById(R.id.actionbar_cc);
        final ImageView imgFinger = (ImageView) findViewById(R.id.animator_finger);
        TranslateAnimation transAnimation = new TranslateAnimation(actionBar.getLeft(), actionBar.getLeft(), actionBar.getHeight() + 300, 0);
        transAnimation.setDuration(2000);
        transAnimation.setRepeatCount(-1);
        imgFinger.setAnimation(transAnimation);
        transAnimation.startNow();
    }

    /**
     * The chat is opened with type 4, the account uuid and the jid passed as subject_uuid.
     */
    private void openChatActivity(String accountUuid, String jid) {
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("type", 4);
        intent.putExtra("account_uuid", accountUuid);
        intent.putExtra("subject_uuid", jid);
        startActivity(intent);
    }

    /**
     * Dispatches the messages that handler delivers; unknown ids are ignored.
     */
    @Override
    public void handleMessage(Message message) {
        Log.i(LOG_TAG, "handleMessage:", message.what, " [this=", this, "]");
        Bundle data;
        switch (message.what) {
            case MSG_INVALIDATE_OPTIONS_MENU:
                supportInvalidateOptionsMenu();
                break;
            case MSG_USERLIST_LOAD_FINISHED:
                tryDismissDialog(DIALOG_GENERAL_PROGRESS);
                loading = false; // Allow new requests to begin
                // page now names the next page to fetch, which maybeRequestNextPage uses.
                page++;
                // The grid gets whatever breakdownHelper currently caches.
                List<DalmemexConnectUuid> uuids = breakdownHelper.getCachedData();
                userAdapter.setData(uuids);
                userAdapter.notifyDataSetChanged();
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext());
                // The flag is written false before the overlay is shown, so the tutorial appears
                // only while the stored flag is still unset or true.
                boolean runFirstTime = prefs.getBoolean(
                        "first_time_use_dalmemex_connect", true);
                if (runFirstTime) {
                    prefs.edit()
                            .putBoolean("first_time_use_dalmemex_connect", false)
                            .commit();
                    showTutorialOverlay();
                }
                findViewById(R.id.change_current_number_button).setVisibility(View.GONE);
                findViewById(R.id.your_current_number).setVisibility(View.GONE);
                break;
            case MSG_QUERY_CHAATZCONNECT_STATUS_FINISHED:
                // The bundle is taken and payload reset before use, so the next query starts with
                // an empty payload. A null bundle leaves pendingUuids untouched.
                data = payload.bundle;
                payload.reset();
                if (null != data) {
                    boolean isSuccess = data.getBoolean("success");
                    if (isSuccess) {
                        Log.d(LOG_TAG, "Dalmemex connect is enabled");
                        int dalmemexConnect = data.getInt("dalmemex_connect");
                        String accountSelfNumberJid = data.getString("dalmemex_number");
                        // The status is stored for the reported number whatever its value.
                        AccountsUtils.setDalmemexConnect(this, accountSelfNumberJid, dalmemexConnect);
                        if (2 == dalmemexConnect) {
                            // Entries are consumed oldest first, one per status reply, whatever
                            // the status or outcome of the reply.
                            DalmemexConnectUuid uuid = pendingUuids.get(0);
                            pendingUuids.remove(0);
                            openChatActivity(accountSelfNumberJid, uuid.profileUuid);
                        } else if (1 == dalmemexConnect) {
                            Log.d(LOG_TAG, "Dalmemex connect is disabled");
                            pendingUuids.remove(0);
                            showDialog(DIALOG_DALMEMEX_DISABLED);
                        } else {
                            pendingUuids.remove(0);
                            showDialog(DIALOG_NETWORK_ERROR);
                        }
                    } else {
                        pendingUuids.remove(0);
                        showDialog(DIALOG_NETWORK_ERROR);
                    }
                }
                break;
            case MSG_TIMEOUT:
                // Once finish() has started, no dialog is shown. Expiry of either timer lands
                // here.
                if (!isFinishing()) {
                    tryDismissDialog(DIALOG_GENERAL_PROGRESS);
                    showDialog(DIALOG_TIME_OUT);
                }
                break;
            case MSG_RESULT:
                // The result string is the totals JSON that processCountryResponse parses.
                data = message.getData();
                String resultStr = data.getString("result");
                processCountryResponse(resultStr);
                break;
        }
    }

}
