/*
 * Shows a paged grid of connect users for one chosen country, with a drawer listing countries
 * grouped by how many users each has. When the service is authenticated, onResume fills the
 * country drawer, either from the country totals reply or from totals cached in preferences, then
 * requests the first page of users. Replies, timeouts and menu refreshes arrive as handler
 * messages. An idle scroll asks for the next page. Tapping a user picks an account, then either
 * queries that account's number through the shared static payload or opens the invite,
 * already-invited or disabled dialog. onResume wires observers, callbacks and timers that onPause
 * removes, and cleanUpResources nulls most fields.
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
import android.util.TypedValue;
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
import android.view.MenuItem;
import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.MyHandler.Callback;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.app.chaatzconnect.DalmemexConnectMailBoxActivity;
import com.dalmemex.client.app.fragment.dialog.CCInviteDialogFragment;
import com.dalmemex.client.controller.RequestTimer;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.controller.ServiceManager.IQCallBack;
import com.dalmemex.client.widget.DalmemexConnectGridCountryAdapter;
import com.dalmemex.client.widget.DalmemexConnectGridCountryAdapter.Data;
import com.dalmemex.client.widget.DalmemexConnectUserAdapter;
import com.dalmemex.client.widget.PopupAccountAdapter;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.provider.ProfilesContract.Events;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.DalmemexConnectUtils;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.request.AsyncRequest.Payload;
import com.dalmemex.request.QueryDalmemexNumberJidRequest;
import com.dalmemex.util.CCBreakdownHelper;
import com.dalmemex.util.CCBreakdownHelper.DalmemexConnectUuid;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.CountryUtils.CountryData;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.NavigationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import unnamed.ActionBarClickListener;
import unnamed.InviteConfirmListener;
import unnamed.IntroCompletionListener;
import unnamed.MailboxClickListener;
import unnamed.DrawerToggleListener;
import unnamed.CountryGroupClickListener;
import unnamed.CountryChildClickListener;
import unnamed.IqCallbackListener2;
import unnamed.NoAccountClickListener;
import unnamed.AccountPickerClickListener2;
import unnamed.DisabledClickListener;
import unnamed.ProfilesObserver;
import unnamed.CountryComparator;

/**
 * Acts as its own scroll, item-click and handler callback, so grid events and queued messages all
 * land in this instance's methods.
 */
public class DalmemexConnectGridActivity extends BaseActivity implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, Callback {
	private static final String TAG = "DalmemexConnectGridActivity";
	/**
	 * Message codes that handleMessage switches on; only MSG_USER_LIST_LOADED and MSG_RESULT are
	 * public, and MSG_RESULT carries the country totals JSON under the key "result".
	 */
	public static final int MSG_USER_LIST_LOADED = 103;
	/**
	 * Passed to both RequestTimer instances; handleMessage treats it as "no reply" and replaces
	 * the progress dialog with DIALOG_NO_RESPONSE.
	 */
	private static final int MSG_TIMEOUT = 104;
	private static final int MSG_REFRESH_MENU = 110;
	public static final int MSG_RESULT = 120;
	private static final int MSG_CONNECT_QUERY = 31;

	/**
	 * Ids for the managed-dialog API: onCreateDialog builds each dialog once per id, and
	 * onPrepareDialog refreshes it on every showDialog call.
	 */
	private static final int DIALOG_PROGRESS = 1000;
	private static final int DIALOG_ACCOUNT_PICKER = 1001;
	private static final int DIALOG_NO_ACCOUNT = 1002;
	private static final int DIALOG_ALREADY_INVITED = 1003;
	private static final int DIALOG_DISABLED = 1004;
	private static final int DIALOG_QUERY_ERROR = 1101;
	private static final int DIALOG_NO_SERVICE = 1102;
	private static final int DIALOG_NO_RESPONSE = 1103;

	// Dalmemex connect status values of an account
	private static final int DALMEMEX_CONNECT_DISABLED = 1;
	private static final int DALMEMEX_CONNECT_ENABLED = 2;

	/**
	 * Static, so every instance shares one payload. onResume attaches this instance's handler and
	 * onPause detaches it, so only the resumed activity is wired to query replies.
	 * cleanUpResources nulls it, and onCreate or onResume creates it again.
	 */
	private static Payload payload = new Payload();

	private GridView gridView = null;
	private DalmemexConnectUserAdapter userAdapter = null;

	private DalmemexConnectGridCountryAdapter countryAdapter;
	private ExpandableListView countryListView;

	private CCBreakdownHelper breakdownHelper = new CCBreakdownHelper();

	private ServiceManager serviceManager;

	private MyHandler handler = new MyHandler(this);

	private List<DalmemexConnectUuid> pendingInvites = new ArrayList<DalmemexConnectUuid>();

	/**
	 * One-based page of the user list to request next; it starts at 1, handleMessage increments it
	 * after each loaded list, and onPause, onBackPressed and selectCountry reset it to 1.
	 */
	private int page = 1;

	/**
	 * "ALL" is set in onCreate and selects every country; selectCountry replaces it with the
	 * chosen country's ISO code.
	 */
	private String countryCode = "";
	private String allLabel = "";
	private String countryName = "";

	private int firstVisibleItem = 0;
	private int visibleItemCount = 0;
	/**
	 * Starts at -1, which matches no AbsListView scroll state, so maybeLoadMore cannot see an idle
	 * state before the first onScrollStateChanged.
	 */
	private int scrollState = -1;

	/**
	 * Starts true so that no paging request fires until the first MSG_USER_LIST_LOADED sets it to
	 * false; maybeLoadMore sets it back to true while a page is pending.
	 */
	private boolean loadingMore = true;

	/**
	 * Enabled, visible account UUIDs that start with "*", rebuilt by loadAccountFilter; its size
	 * decides how onItemClick invites.
	 */
	private ArrayList<String> accountUuids = new ArrayList<String>();
	private final String ACCOUNTS_KEY = "ac";

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	List<Data> topCountries = new ArrayList<Data>();// count >= 30
	List<Data> otherCountries = new ArrayList<Data>();// count < 30
	/**
	 * Sum of the user counts of every country placed in otherCountries, used as the count of the
	 * "OTHERS" entry.
	 */
	private int othersCount = 0;

	private ContentObserver profilesObserver = null;

	/**
	 * Fixed once in onCreate: true when preferences already hold a country totals string, which
	 * makes onResume parse that string directly instead of waiting for the reply.
	 */
	private boolean cachedTotal = false;

	/**
	 * True while the first-use tutorial overlay is shown; clearing it goes together with unlocking
	 * the drawer.
	 */
	private boolean tutorialVisible = false;

	private TextView titleView;

	private Button scrollToTopButton;

	private Menu optionsMenu = null;
	private MenuItem mailboxMenuItem = null;
	private View mailboxActionView = null;
	private TextView badgeView;
	private View actionBarView = null;

	/**
	 * Plays voice intros; only one player exists at a time, and onDestroy releases it.
	 */
	private MediaPlayer player = null;

	/**
	 * Timeout timers for the totals and user-list requests; onPause stops and nulls both, and each
	 * new request replaces its timer.
	 */
	private RequestTimer totalTimer;
	private RequestTimer userListTimer;

	/**
	 * Static accessors that let code outside this class read or change this instance's private
	 * state and call its private methods; setPage stores the value and returns it.
	 */
	public static int setPage(DalmemexConnectGridActivity activity, int page) {
		activity.page = page;
		return page;
	}
	
	public static int getPage(DalmemexConnectGridActivity activity) {
		return activity.page;
	}

	public static MenuItem getMailboxMenuItem(DalmemexConnectGridActivity activity) {
		return activity.mailboxMenuItem;
	}

	public static void selectCountryFor(DalmemexConnectGridActivity activity,
			Data countryData) {
		activity.selectCountry(countryData);
	}

	public static void inviteUserFor(DalmemexConnectGridActivity activity,
			DalmemexConnectUuid user, String accountUuid) {
		activity.inviteUser(user, accountUuid);
	}

	public static Menu getOptionsMenu(DalmemexConnectGridActivity activity) {
		return activity.optionsMenu;
	}

	public static DalmemexConnectGridCountryAdapter getCountryAdapter(DalmemexConnectGridActivity activity) {
		return activity.countryAdapter;
	}

	public static MyHandler getHandler(DalmemexConnectGridActivity activity) {
		return activity.handler;
	}

	public static boolean isCachedTotal(DalmemexConnectGridActivity activity) {
		return activity.cachedTotal;
	}

	public static RequestTimer getTotalTimer(DalmemexConnectGridActivity activity) {
		return activity.totalTimer;
	}

	public static RequestTimer getUserListTimer(DalmemexConnectGridActivity activity) {
		return activity.userListTimer;
	}

	public static CCBreakdownHelper getBreakdownHelper(DalmemexConnectGridActivity activity) {
		return activity.breakdownHelper;
	}

	public static DalmemexConnectUserAdapter getUserAdapter(DalmemexConnectGridActivity activity) {
		return activity.userAdapter;
	}

	public static void refreshAccountFilter(DalmemexConnectGridActivity activity) {
		activity.loadAccountFilter();
	}

	public static String getCountryCode(DalmemexConnectGridActivity activity) {
		return activity.countryCode;
	}

	public static ServiceManager getServiceManager(DalmemexConnectGridActivity activity) {
		return activity.serviceManager;
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dalmemex_connect_tan_grid_activity);

		// The title starts on the "ALL" entry, and its name is looked up by that ISO code.
		countryCode = "ALL";
		allLabel = this.getString(R.string.tan_all_countries);
		countryName = CountryUtils.getCountryNameByIsoName(
				getApplicationContext(), countryCode);

		scrollToTopButton = (Button) findViewById(R.id.tan_top_button);

		final ActionBar ab = getSupportActionBar();
		ab.setCustomView(R.layout.dalmemex_connect_action_bar);
		actionBarView = ab.getCustomView();

		TextView actionBarTitle = (TextView) actionBarView
				.findViewById(R.id.actionbar_title);
		actionBarTitle.setEllipsize(TextUtils.TruncateAt.END);

		actionBarView.setOnClickListener(actionBarClickListener);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);

		titleView = (TextView) actionBarView.findViewById(R.id.actionbar_title);
		titleView.setText(countryName);

		gridView = (GridView) findViewById(R.id.tan_grid);

		// Two grid columns on phones and three on tablets; the same count goes to the user adapter
		// so its cells fit the grid.
		int spanCount = 2;
		if (MyPhoneUtils.isTablet()) {
			spanCount = 3;
		}
		gridView.setNumColumns(spanCount);

		userAdapter = new DalmemexConnectUserAdapter(getApplicationContext(),
				MainApplication.getInstance().getProfileManager(), spanCount);
		gridView.setAdapter(userAdapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnScrollListener(this);

		// These null checks matter because cleanUpResources nulls breakdownHelper, the static
		// payload and handler; the payload is static and may already be null when a new instance
		// is created.
		if (breakdownHelper == null) {
			breakdownHelper = new CCBreakdownHelper();
		}

		if (payload == null) {
			payload = new Payload();
		}

		if (handler == null) {
			handler = new MyHandler(this);
		}

		// serviceManager must be set before loadAccountFilter and onResume, which use it and its
		// adapter.
		serviceManager = MainApplication.getServiceManager(this);

		// Builds the account list and the helper's filter before any user list is requested.
		loadAccountFilter();

		// Navigation Drawer setup
		drawerLayout = (DrawerLayout) findViewById(R.id.tan_drawer_layout);

		// DrawerToggleListener is the toggle that ties the drawer to the action bar's home button;
		// onConfigurationChanged forwards to it.
		drawerToggle = new DrawerToggleListener(this, this, drawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close);
		drawerLayout.setDrawerListener(drawerToggle);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		countryListView = (ExpandableListView) findViewById(R.id.tan_countries);
		countryListView.setOnGroupClickListener(new CountryGroupClickListener(this));
		countryListView.setOnChildClickListener(new CountryChildClickListener(this));

		// Both loading indicators start hidden; handleMessage and the tan_loading_top click hide
		// them again.
		findViewById(R.id.tan_loading_top).setVisibility(View.GONE);
		findViewById(R.id.tan_loading_bottom).setVisibility(View.GONE);

		// Any non-empty stored totals string counts as cached.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		cachedTotal = !TextUtils.isEmpty(sharedPrefs.getString("dalmemex_connect_total", ""));
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (payload == null) {
			payload = new Payload();
		}
		// Routes replies to QueryDalmemexNumberJidRequest to this instance's handler while it is
		// resumed, as MSG_CONNECT_QUERY.
		payload.handler = handler;

		// Without an authenticated service, only the no-service dialog is shown, and no observer,
		// callback, request or timer is set up.
		if (!serviceManager.mAdapter.isServiceAuthenticated()) {
			showDialog(DIALOG_NO_SERVICE);
		} else {
			Log.d(TAG, "onResume getAllCountries from iq.");
			showDialog(DIALOG_PROGRESS);

			// Created once and reused, since onPause unregisters the same instance.
			if (profilesObserver == null) {
				profilesObserver = new ProfilesObserver(this);
			}

			// Watches Events.CONTENT_URI and its descendant URIs, because the last argument is
			// true.
			ContentResolver cr = getContentResolver();
			if (cr != null) {
				cr.registerContentObserver(Events.CONTENT_URI, true,
						profilesObserver);
			}

			// Rebuilds the options menu so the mailbox badge shows the current request count.
			supportInvalidateOptionsMenu();

			serviceManager.setActivity(this);
			serviceManager.registerIQCallback(iqCallback);

			// Must run before any parseCountryResponse call, which dereferences countryAdapter;
			// the first call creates it.
			refreshCountryAdapter();

			// The totals request is sent even when totals are cached, so a fresh reply can replace
			// the cached drawer contents through MSG_RESULT.
			serviceManager.mAdapter.sendDalmemexConnectTotalRequest();

			// With no cached totals, the user list request waits for parseCountryResponse; only
			// the totals request gets a timeout timer here.
			if (!cachedTotal) {
				totalTimer = new RequestTimer(30 * 1000L, 1000L, handler,
						MSG_TIMEOUT);
				totalTimer.start();
			} else {
				// With cached totals, the drawer is filled at once and this method decides about
				// the user list, because parseCountryResponse skips that step when cachedTotal is
				// true.
				SharedPreferences sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				String countryTotalJson = sharedPrefs.getString(
						"dalmemex_connect_total", "");
				parseCountryResponse(countryTotalJson);

				// If breakdownHelper needs no request, the handler is told the list is loaded and
				// the grid is filled from the helper's cached data.
				if (breakdownHelper.needRequest()) {
					showDialog(DIALOG_PROGRESS);

					serviceManager.mAdapter.sendDalmemexConnectUserListRequest(countryCode, page);

					userListTimer = new RequestTimer(30 * 1000L, 1000L,
							handler, MSG_TIMEOUT);
					userListTimer.start();
				} else {
					handler.sendEmptyMessage(MSG_USER_LIST_LOADED);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Detaching the handler keeps number-query replies from reaching a paused activity.
		payload.handler = null;

		serviceManager.clearActivity(this);
		serviceManager.unregisterIQCallback(iqCallback);

		if (profilesObserver != null) {
			getContentResolver().unregisterContentObserver(profilesObserver);
		}

		// Stops both timeouts, so a request still pending when the activity is left raises no
		// timeout dialog later.
		if (totalTimer != null) {
			totalTimer.stopTimer();
			totalTimer = null;
		}
		if (userListTimer != null) {
			userListTimer.stopTimer();
			userListTimer = null;
		}
		// The next onResume requests from page 1 again.
		page = 1;
	}

	@Override
	protected void onDestroy() {
		// Flushes the profile manager's temporary data and releases any media player, whether it
		// is playing or idle.
		super.onDestroy();

		((MainApplication) getApplication()).getProfileManager()
				.flushTemporary();

		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	protected void cleanUpResources() {
		// Detaches adapters and listeners from each view before nulling it, so the views keep no
		// link back to this activity.
		if (countryListView != null) {
			countryListView.setAdapter((ExpandableListAdapter) null);

			countryListView.setOnGroupClickListener(null);
			countryListView.setOnChildClickListener(null);

			countryListView.setBackgroundResource(0);
			countryListView = null;
		}
		if (userAdapter != null) {
			userAdapter.clearData();
			userAdapter = null;
		}

		if (countryAdapter != null) {
			countryAdapter = null;
		}

		if (gridView != null) {
			gridView.setOnItemClickListener(null);
			gridView.setAdapter(null);
			gridView.setOnScrollListener(null);
			gridView = null;
		}

		if (drawerLayout != null) {
			drawerLayout.setBackgroundResource(0);
			drawerLayout.setDrawerListener(null);
			drawerLayout = null;
		}

		if (scrollToTopButton != null) {
			scrollToTopButton.setBackgroundResource(0);
			scrollToTopButton.setOnClickListener(null);
			scrollToTopButton = null;
		}

		// Most other fields are dereferenced without null checks here; super.cleanUpResources runs
		// last, after this class has let go of its own state.
		breakdownHelper.reset();
		breakdownHelper = null;

		payload = null;
		handler = null;
		profilesObserver = null;
		topCountries.clear();
		topCountries = null;
		otherCountries.clear();
		otherCountries = null;
		iqCallback = null;
		drawerToggle = null;
		titleView = null;
		badgeView.setBackgroundResource(0);
		badgeView = null;
		mailboxMenuItem.setActionView(null);
		mailboxMenuItem = null;
		mailboxActionView.setOnClickListener(null);
		ViewUtils.unbindDrawables(mailboxActionView);
		mailboxActionView = null;
		optionsMenu.clear();
		optionsMenu = null;
		ViewUtils.unbindDrawables(actionBarView);
		actionBarView.setOnClickListener(null);
		actionBarView = null;
		getSupportActionBar().setDisplayShowCustomEnabled(false);
		serviceManager = null;
		actionBarClickListener = null;
		mailboxClickListener = null;

		super.cleanUpResources();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(TAG, "onCreateOptionsMenu");

		// Clearing first means that repeated invalidation, such as MSG_REFRESH_MENU or onResume,
		// rebuilds the menu without duplicate items.
		menu.clear();
		getMenuInflater().inflate(R.menu.dalmemex_connect_main_menu, menu);

		optionsMenu = menu;

		mailboxMenuItem = menu.findItem(R.id.mailbox_menu_item);
		if (mailboxMenuItem != null) {
			mailboxActionView = mailboxMenuItem.getActionView();
			badgeView = (TextView) mailboxActionView
					.findViewById(R.id.action_mailbox_badge);

			mailboxActionView.setOnClickListener(mailboxClickListener);
		}
		updateBadge();

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Reads the pending request count; for example 7 shows "7" at 12dip, while 150 shows "99+" at
	 * 11dip.
	 */
	private void updateBadge() {
		if (badgeView != null) {
			int requestCount = DalmemexConnectUtils
					.getDalmemexConnectRequestCount(this);
			// Zero or a negative count hides the badge.
			if (requestCount <= 0) {
				badgeView.setVisibility(View.GONE);
			} else {
				int fontSize = 12;
				String text = String.valueOf(requestCount);
				if (requestCount > 99) {
					fontSize = 11;
					text = "99+";
				}
				badgeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
				badgeView.setText(text);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Opening the mailbox ends any tutorial and unlocks the drawer first, because showTutorial
		// locks it closed.
		case R.id.mailbox_menu_item: {
			tutorialVisible = false;
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

			startActivity(new Intent(this, DalmemexConnectMailBoxActivity.class));
			break;
		}
		// Both the action bar's home button and the menu's home item take the back path, which
		// resets state and returns to the tab activity.
		case android.R.id.home:
		case R.id.menu_home: {
			onBackPressed();
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	public void onClick(View v) {
		Log.d(TAG, "onClick(", v.getId(), ")");
		switch (v.getId()) {
		case R.id.tan_top_button: {
			// A zero-distance smooth scroll stops any ongoing fling so that setSelection(0) is not
			// overridden, then the button hides.
			gridView.smoothScrollBy(0, 0);
			gridView.setSelection(0);
			scrollToTopButton.setVisibility(View.INVISIBLE);
			break;
		}
		case R.id.actionbar_layout: {
			// A tap on the action bar also dismisses the tutorial: it unlocks the drawer and fades
			// the overlay out over 250 ms.
			if (tutorialVisible) {
				tutorialVisible = false;
				drawerLayout
						.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

				View overlay = findViewById(R.id.tutorial_container);
				AlphaAnimation faDeIn = new AlphaAnimation(1, 0);
				faDeIn.setDuration(250);
				overlay.startAnimation(faDeIn);
				overlay.setVisibility(View.GONE);
			}
			// Toggles the country drawer.
			if (drawerLayout.isDrawerOpen(countryListView)) {
				drawerLayout.closeDrawers();
			} else {
				drawerLayout.openDrawer(countryListView);
			}

			View container = findViewById(R.id.tutorial_container);
			if (container != null && container.getVisibility() == View.VISIBLE) {
				AlphaAnimation faDeIn = new AlphaAnimation(1, 0);
				faDeIn.setDuration(250);
				container.startAnimation(faDeIn);
				container.setVisibility(View.GONE);
			}
			break;
		}
		// Opening the drawer from the top loading view also hides both loading indicators; closing
		// leaves them as they are.
		case R.id.tan_loading_top: {
			if (drawerLayout.isDrawerOpen(countryListView)) {
				drawerLayout.closeDrawers();
			} else {
				drawerLayout.openDrawer(countryListView);
				findViewById(R.id.tan_loading_top).setVisibility(View.GONE);
				findViewById(R.id.tan_loading_bottom).setVisibility(View.GONE);
			}
			break;
		}
		// Both tutorial views close the overlay in the same way as the action bar tap.
		case R.id.tutorial_text:
		case R.id.tutorial_close: {
			tutorialVisible = false;
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

			View container = findViewById(R.id.tutorial_container);
			AlphaAnimation faDeIn = new AlphaAnimation(1, 0);
			faDeIn.setDuration(250);
			container.startAnimation(faDeIn);
			container.setVisibility(View.GONE);
			break;
		}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Drops the loaded users before the configuration change is applied.
		if (userAdapter != null) {
			userAdapter.clearData();
		}
		super.onConfigurationChanged(newConfig);
		// Keeps the drawer indicator in step with the new configuration.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		// Clears any pending query reply, cached breakdown data and paging before leaving, so the
		// next visit starts over.
		payload.bundle = null;
		breakdownHelper.reset();
		page = 1;

		// Finishes all activities and starts the tab activity before the normal back handling
		// runs.
		NavigationUtils.finishAllAndStartTabFragmentActivity(this);
		super.onBackPressed();
	}

	/**
	 * Creates the drawer adapter on first use and otherwise swaps in the current country lists; it
	 * always returns true.
	 */
	private boolean refreshCountryAdapter() {
		Log.d(TAG, "updateCountryCursor()");

		if (countryAdapter != null) {
			countryAdapter.setCountryData(topCountries, otherCountries);
			countryAdapter.notifyDataSetChanged();
		} else {
			countryAdapter = new DalmemexConnectGridCountryAdapter(getApplicationContext(), topCountries, otherCountries, 1);
			countryListView.setAdapter(countryAdapter);
		}

		return true;
	}

	/**
	 * Rebuilds both country lists from a JSON object that maps ISO codes to user counts. For
	 * example, {"US":50,"FR":10,"DE":5} yields top [US 50, OTHERS 15] and others [FR, DE].
	 */
	private void parseCountryResponse(String resultStr) {
		Log.d(TAG, "processResponse resultStr = ", resultStr);

		try {
			topCountries.clear();
			otherCountries.clear();
			othersCount = 0;

			// A null or unparsable string leaves both lists empty, but "OTHERS" is still added
			// below with a count of 0.
			JSONObject resultJson = JsonHelper.stringToJSONObject(resultStr);
			if (resultJson != null) {
				Iterator<?> i = resultJson.keys();
				while (i.hasNext()) {
					String iso = (String) i.next();
					int count = JsonHelper.getIntFromJson(resultJson, iso);

					// Keys missing from COUNTRY_MAP are dropped and add nothing to othersCount.
					CountryData country = CountryUtils.COUNTRY_MAP.get(iso);
					if (country != null) {
						Data countryData = new Data();
						countryData.country = country;
						countryData.count = count;

						// 30 is the split point: 29 goes to others, while 30 stays a top country.
						if (30 > countryData.count) {
							// count < 30
							// other country, combined into "others"
							Log.d(TAG, "add country data to 'others' ", countryData);
							otherCountries.add(countryData);
							othersCount += countryData.count;
						} else {
							Log.d(TAG, "add country data", countryData);
							topCountries.add(countryData);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// add "others" group
		{
			// The "OTHERS" entry is appended on every parse, after the lists were cleared, so it
			// appears only once.
			Data othersData = new Data();
			othersData.country = CountryUtils.COUNTRY_MAP.get("OTHERS");
			othersData.count = othersCount;

			topCountries.add(othersData);
		}

		// sortCountries sorts in place and returns the same list.
		topCountries = sortCountries(topCountries);
		otherCountries = sortCountries(otherCountries);

		// countryAdapter must already exist; onResume calls refreshCountryAdapter before any
		// parse.
		countryAdapter.setCountryData(topCountries, otherCountries);
		countryAdapter.notifyDataSetChanged();

		tryDismissDialog(DIALOG_PROGRESS);
		// Only the uncached path requests users from here, showing the load-more message, because
		// onResume handles the cached case itself.
		if (!cachedTotal) {
			if (breakdownHelper.needRequest()) {
				Bundle bundle = new Bundle();
				bundle.putCharSequence("message", getText(R.string.load_more));

				showDialog(DIALOG_PROGRESS, bundle);

				serviceManager.mAdapter.sendDalmemexConnectUserListRequest(countryCode, page);

				userListTimer = new RequestTimer(30 * 1000L, 1000L, handler, MSG_TIMEOUT);
				userListTimer.start();
			} else {
				handler.sendEmptyMessage(MSG_USER_LIST_LOADED);
			}
		}
	}

	/**
	 * Sorts with CountryComparator, then walks the list swapping an "ALL" entry to index 0 and an
	 * "OTHERS" entry to the last index as they are reached; null or empty lists are returned
	 * unchanged.
	 */
	private List<Data> sortCountries(List<Data> countries) {
		if (countries != null && !countries.isEmpty()) {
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

	@Deprecated
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Log.i(TAG, "onCreateDialog(", id, ")");
		Dialog dialog = null;
		// Builds each dialog once per id; per-show data is filled in by onPrepareDialog, which is
		// why DIALOG_ALREADY_INVITED starts with a null positive listener.
		switch (id) {
		case DIALOG_PROGRESS: {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setCancelable(false);
			dialog = pd;
			break;
		}
		case DIALOG_ACCOUNT_PICKER: {
			PopupAccountAdapter adapter = new PopupAccountAdapter(this);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.choose_account)
					.setAdapter(adapter,
							new AccountPickerClickListener2(this, adapter))
					.setNegativeButton(R.string.cancel, null).create();
			break;
		}
		case DIALOG_NO_ACCOUNT: {
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.name_splash)
					.setMessage(R.string.no_account_dialog_message)
					.setPositiveButton(R.string.ok,
							new NoAccountClickListener(this)).setCancelable(false).create();
			break;
		}
		case DIALOG_ALREADY_INVITED: {
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.no_connection_alert_title)
					.setMessage(R.string.before_invite)
					.setPositiveButton(R.string.ok, null).setCancelable(false).create();
			break;
		}
		case DIALOG_DISABLED: {
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dalmemex_connect_not_enabled)
					.setMessage(R.string.dalmemex_connect_not_enabled_msg)
					.setPositiveButton(R.string.ok,
							new DisabledClickListener(this)).setCancelable(false).create();
			break;
		}
		case DIALOG_NO_SERVICE: {
			dialog = onCreateNoNetWorkAndReturnMainDialog();
			break;
		}
		case DIALOG_NO_RESPONSE: {
			dialog = onCreateTimeOutAndReturnMainDialog();
			break;
		}
		// Ids without a case here, DIALOG_QUERY_ERROR among them, go to the superclass's
		// onCreateDialog.
		default: {
			dialog = super.onCreateDialog(id);
		}
		}
		return dialog;
	}

	@Deprecated
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		Log.i(TAG, "onPrepareDialog(", id, ")");

		super.onPrepareDialog(id, dialog, args);
		// Runs before each showing of a cached dialog and applies that call's arguments.
		switch (id) {
		case DIALOG_PROGRESS: {
			CharSequence message = null;
			if (args != null) {
				message = args.getCharSequence("message");
			}
			// An absent or empty "message" argument falls back to the generic loading text, so
			// callers without a bundle get "loading".
			if (TextUtils.isEmpty(message)) {
				message = getText(R.string.loading);
			}

			ProgressDialog progressDialog = (ProgressDialog) dialog;
			progressDialog.setMessage(message);
			break;
		}
		// args is read without a check, so this dialog needs the bundle that onItemClick builds,
		// holding the user under "result" and the account list under ACCOUNTS_KEY.
		case DIALOG_ACCOUNT_PICKER: {
			AlertDialog alertDialog = (AlertDialog) dialog;
			PopupAccountAdapter adapter = (PopupAccountAdapter) alertDialog
					.getListView().getAdapter();
			adapter.bundle = args;
			adapter.setItems(args.getStringArrayList(ACCOUNTS_KEY));
			break;
		}
		// The positive button is replaced on every show, so the confirm listener gets this call's
		// "uuid" and "dalmemex_number" values rather than those from an earlier show.
		case DIALOG_ALREADY_INVITED: {
			AlertDialog alertDialog = (AlertDialog) dialog;
			String ccNumber = args.getString("dalmemex_number");
			String uuid = args.getString("uuid");
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, this
					.getText(R.string.ok), new InviteConfirmListener(this,
					uuid, ccNumber));
			break;
		}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisibleItem;
		this.visibleItemCount = visibleItemCount;

		// The scroll-to-top button appears once the first visible position passes 30, for example
		// at 31 but not at 30.
		int visibility = View.GONE;
		if (gridView.getFirstVisiblePosition() > 30) {
			visibility = View.VISIBLE;
		}
		scrollToTopButton.setVisibility(visibility);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		maybeLoadMore();
	}

	/**
	 * Requests the current page when the grid is idle, shows items and has no request pending.
	 * Unlike the other request paths, it starts no timeout timer.
	 */
	private void maybeLoadMore() {
		// Example: after page 1 loads, handleMessage sets page to 2 and loadingMore to false, so
		// the next idle scroll sends page 2 and sets loadingMore until that list arrives.
		if (visibleItemCount > 0 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !loadingMore) {
			loadingMore = true;

			serviceManager.mAdapter.sendDalmemexConnectUserListRequest(countryCode, page);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.i(TAG, "parent : ", parent, "view : ", view, "position : ",
				position, "id : ", id);

		// Empty cells return null from the adapter and are ignored.
		if (userAdapter.getItem(position) != null) {
			DalmemexConnectUuid user = (DalmemexConnectUuid) userAdapter.getItem(position);
			// No account shows the no-account dialog, exactly one invites straight away, and two
			// or more open the account picker.
			if (accountUuids.size() <= 0) {
				showDialog(DIALOG_NO_ACCOUNT);
			} else if (accountUuids.size() == 1) {
				inviteUser(user, accountUuids.get(0));
			} else if (accountUuids.size() >= 1) {
				Bundle args = new Bundle();
				args.putSerializable("result", user);
				args.putStringArrayList(ACCOUNTS_KEY, accountUuids);
				showDialog(DIALOG_ACCOUNT_PICKER, args);
			}
		}
	}

	/**
	 * Rebuilds the account list in place and hands it to breakdownHelper as the accounts to filter
	 * out, so this needs a non-null breakdownHelper.
	 */
	private void loadAccountFilter() {
		if (accountUuids == null) {
			accountUuids = new ArrayList<String>();
		}
		accountUuids.clear();

		List<String> allAccountUuids = AccountsUtils.getEnabledVisibleAccountUuids(getApplicationContext());
		for (String accUuid : allAccountUuids) {
			// Only UUIDs that start with "*" are kept.
			if (accUuid.startsWith("*")) {
				accountUuids.add(accUuid);
			}
		}
		// Passes the list itself, so the helper sees later clear-and-refill changes to the same
		// list.
		breakdownHelper.setFilterOutAccountUuid(accountUuids);
	}

	/**
	 * Starts a fresh page 1 listing for the chosen country; a null selection does nothing.
	 */
	private void selectCountry(Data country) {
		if (country != null) {
			showDialog(DIALOG_PROGRESS);

			// Paging, cached breakdown data, grid position and the old timer are reset before the
			// new request, so results from the previous country are not merged in.
			page = 1;
			breakdownHelper.reset();

			gridView.setSelection(0);
			scrollToTopButton.setVisibility(View.GONE);

			loadAccountFilter();

			if (userListTimer != null) {
				userListTimer.stopTimer();
			}

			drawerLayout.closeDrawer(countryListView);

			// When the service is not authenticated, countryCode and the title keep their old
			// values.
			if (!serviceManager.mAdapter.isServiceAuthenticated()) {
				showDialog(DIALOG_NO_SERVICE);
			} else {
				// Tells the adapter whether the "ALL" entry is the one shown.
				if ("ALL".equals(country.country.iso)) {
					userAdapter.setCountryBoolean(true);
				} else {
					userAdapter.setCountryBoolean(false);
				}

				// Logs the previous code, because the assignment comes after.
				Log.d(TAG, "mCountryCode=", countryCode);

				countryCode = country.country.iso;
				allLabel = country.country.name;
				countryName = country.country.name;

				titleView.setText(countryName);

				// Same request and 30 s timeout pattern as onResume, starting from page 1.
				serviceManager.mAdapter.sendDalmemexConnectUserListRequest(countryCode, page);

				userListTimer = new RequestTimer(30 * 1000L, 1000L, handler, MSG_TIMEOUT);
				userListTimer.start();
			}
		}
	}

	/**
	 * Starts a new intro only when nothing is playing, so a tap during playback is ignored. An
	 * idle earlier player is released before the new one is created.
	 */
	public void voiceIntroPlayBack(String introUrl) {
		if (player == null || !player.isPlaying()) {
			Log.d(TAG, "voiceIntroPlayBack url = " + introUrl);

			if (player != null) {
				player.release();
			}
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnCompletionListener(new IntroCompletionListener(this));

			try {
				player.setDataSource(introUrl);
				// prepare() blocks until the source is ready. Any failure is only printed, which
				// leaves the new player unstarted.
				player.prepare();
				player.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing unless a player is currently playing; an idle player stays until onDestroy or
	 * the next playback.
	 */
	public void stopPlayer() {
		if (player != null && player.isPlaying()) {
			player.stop();
			player.reset();
			player.release();
			player = null;
		}
	}

	@Override
	public void handleMessage(Message msg) {
		Log.i(TAG, "handleMessage:", msg.what, " [this=", this, "]");

		switch (msg.what) {
		// Shows the helper's cached users, enables paging and advances page for the next request.
		case MSG_USER_LIST_LOADED: {
			tryDismissDialog(DIALOG_PROGRESS);

			loadingMore = false;
			page++;

			List<DalmemexConnectUuid> data = breakdownHelper.getCachedData();
			userAdapter.setData(data);
			userAdapter.notifyDataSetChanged();

			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			// The first-use flag is written false before the tutorial shows, so the tutorial
			// appears only on the first loaded list.
			if (sharedPrefs.getBoolean("first_time_use_dalmemex_connect", true)) {
				sharedPrefs.edit()
						.putBoolean("first_time_use_dalmemex_connect", false)
						.commit();
				showTutorial();
			}

			findViewById(R.id.tan_loading_top).setVisibility(View.GONE);
			findViewById(R.id.tan_loading_bottom).setVisibility(View.GONE);
			break;
		}
		// Ignored while finishing, so no dialog is shown on a closing activity.
		case MSG_TIMEOUT: {
			if (!isFinishing()) {
				tryDismissDialog(DIALOG_PROGRESS);
				showDialog(DIALOG_NO_RESPONSE);
			}
			break;
		}
		// Rebuilding the menu runs onCreateOptionsMenu again, which refreshes the badge.
		case MSG_REFRESH_MENU: {
			supportInvalidateOptionsMenu();
			break;
		}
		// Goes through parseCountryResponse, which may go on to request users.
		case MSG_RESULT: {
			Bundle args = msg.getData();
			parseCountryResponse(args.getString("result"));
			break;
		}
		case MSG_CONNECT_QUERY: {
			// The reply is taken and the payload reset before branching, so a later reply is not
			// confused with this one.
			Bundle reply = payload.bundle;
			payload.reset();
			if (reply != null) {
				if (reply.getBoolean("success")) {
					Log.d(TAG, "Dalmemex connect is enabled");

					int status = reply.getInt("dalmemex_connect");
					String ccNumber = reply.getString("dalmemex_number");

					// The status is stored against the number before branching, so a later
					// inviteUser for that account reads it through getDalmemexConnect.
					AccountsUtils.setDalmemexConnect(this, ccNumber, status);

					if (DALMEMEX_CONNECT_ENABLED == status) {
						// pendingInvites is consumed head first. inviteUser appends one user per
						// query sent, and each reply removes index 0, an error reply included.
						DalmemexConnectUuid user = pendingInvites.get(0);
						pendingInvites.remove(0);
						showInviteDialog(user, ccNumber);
					} else if (DALMEMEX_CONNECT_DISABLED == status) {
						Log.d(TAG, "Dalmemex connect is disabled");
						pendingInvites.remove(0);
						showDialog(DIALOG_DISABLED);
					} else {
						pendingInvites.remove(0);
						showDialog(DIALOG_QUERY_ERROR);
					}
				} else {
					pendingInvites.remove(0);
					showDialog(DIALOG_QUERY_ERROR);
				}
			}
			break;
		}
		}
	}

	/**
	 * Shows the compose-invite fragment, tagged with its class name.
	 */
	private void showInviteDialog(DalmemexConnectUuid user, String accountUuid) {
		DialogFragment fragment = CCInviteDialogFragment.newInstance(user, accountUuid);
		fragment.show(getSupportFragmentManager(), fragment.getClass().getName());
	}

	/**
	 * Saves the target's profile name locally before sending the connect request with the message.
	 */
	public void sendInvite(DalmemexConnectUuid user, String accountUuid, String message) {
		ProfilesUtils.setProfileName(getApplicationContext(), user.profileUuid, user.profileName);
		serviceManager.mAdapter.sendDalmemexConnectRequest(accountUuid, user.profileUuid, message);
	}

	/**
	 * Chooses the invite path for one account. An account without a known owner is first queried
	 * for its number; otherwise the stored connect status decides which dialog appears.
	 */
	private void inviteUser(DalmemexConnectUuid user, String accountUuid) {
		String srcOwner = AccountsUtils.getOwnerUuid(this, accountUuid);
		// The literal string "null" counts as missing, as an empty owner does.
		if ("null".equals(srcOwner) || TextUtils.isEmpty(srcOwner)) {
			pendingInvites.add(user);
			QueryDalmemexNumberJidRequest.start(payload, MSG_CONNECT_QUERY, accountUuid);
		} else {
			// Users with no profile UUID, or whose UUID equals the account itself, get no response
			// at all.
			if (!TextUtils.isEmpty(user.profileUuid) && !accountUuid.equals(user.profileUuid)) {
				int status = AccountsUtils.getDalmemexConnect(getApplicationContext(), accountUuid);
				if (DALMEMEX_CONNECT_ENABLED == status) {
					// An existing chat, meaning an id above 0, shows the already-invited dialog
					// instead of a new invite.
					long chatId = ChatsUtils.getId(this, accountUuid,
							user.profileUuid);
					if (chatId > 0) {
						Bundle args = new Bundle();
						args.putString("dalmemex_number", user.profileUuid);
						args.putString("uuid", accountUuid);

						showDialog(DIALOG_ALREADY_INVITED, args);
					} else {
						showInviteDialog(user, accountUuid);
					}
				} else {
					showDialog(DIALOG_DISABLED);
				}
			}
		}
	}
	
	/**
	 * Locks the drawer closed while the overlay is shown; each close path unlocks it again.
	 */
	private void showTutorial() {
		tutorialVisible = true;
		// The stub can be inflated only once, and the first-use flag in handleMessage keeps this
		// from running again.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		ViewStub stub = (ViewStub) findViewById(R.id.tutorial_stub);
		stub.setLayoutResource(R.layout.dalmemex_connect_tutorial_overlay);
		stub.inflate();
		stub.setVisibility(View.VISIBLE);

		View topArrow = findViewById(R.id.title_left_arrow);
		ImageView tutorialImage = (ImageView) findViewById(R.id.tutorial_image);

		// The image slides from 300 px below the arrow's height up to 0 over 2 s and repeats until
		// the overlay is hidden.
		TranslateAnimation anim = new TranslateAnimation(
				topArrow.getLeft(), topArrow.getLeft(), topArrow.getHeight()+300, 0);
		anim.setDuration(2000);
		anim.setRepeatCount(Animation.INFINITE);
		tutorialImage.setAnimation(anim);
		anim.startNow();
	}

	/**
	 * Listener fields are built with the instance, registered in onResume and onCreate, and nulled
	 * in cleanUpResources.
	 */
	private IQCallBack iqCallback = new IqCallbackListener2(this);

	private View.OnClickListener actionBarClickListener = new ActionBarClickListener(
			this);

	private View.OnClickListener mailboxClickListener = new MailboxClickListener(this);

}
