/*
 * Shows a paged grid of users that can be browsed by country and lets the user invite one of them
 * or open a chat with them. onResume wires the handler into the shared static requestPayload and
 * registers callbacks with ServiceManager, then posts a GridRequestTask that carries the country
 * totals cached in shared preferences. Country counts arrive as MSG_COUNTRY_RESPONSE and go to
 * processResponse, which fills the drawer's country adapter and may request the first page of
 * users. MSG_USER_LIST_READY moves breakdownHelper's data into the grid, and later pages are
 * requested when scrolling goes idle. onPause undoes the wiring, stops the timers and resets
 * paging, and the static accessors near the end give the listener classes access to private state.
 */
package com.dalmemex.client.app.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.dalmemex.R;
import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.base.fragment.tab.BaseTabFragment;
import com.dalmemex.client.app.chaatzconnect.PreviewDalmemexConnectFragmentActivity;
import com.dalmemex.client.app.contact.SelectDalmemexNumContactActivity;
import com.dalmemex.client.app.fragment.dialog.CCInviteDialogFragmentNew;
import com.dalmemex.client.controller.RequestTimer;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.controller.ServiceManager.IQCallBack;
import com.dalmemex.client.widget.DalmemexConnectGridCountryAdapter;
import com.dalmemex.client.widget.DalmemexConnectGridCountryAdapter.Data;
import com.dalmemex.client.widget.DalmemexConnectUserAdapter;
import com.dalmemex.client.widget.PopupAccountAdapter;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.ChatsContract.Announce;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.WalletUtils;
import com.dalmemex.request.AsyncRequest.Payload;
import com.dalmemex.util.CCBreakdownHelper;
import com.dalmemex.util.CCBreakdownHelper.DalmemexConnectUuid;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.CountryUtils.CountryData;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.client.app.login.LoginPageActivity;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.wallet.MyWalletActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import unnamed.EarnCreditClickListener;
import unnamed.AccountPickerListener2;
import unnamed.AddAccountCancelListener;
import unnamed.AddAccountConfirmListener;
import unnamed.InviteDialogCallback;
import unnamed.ServiceCallback;
import unnamed.GridRequestTask;
import unnamed.IqCallback;
import unnamed.LeftMenuGroupClickListener;
import unnamed.LeftMenuChildClickListener;
import unnamed.ConfirmNegativeListener2;
import unnamed.ConfirmPositiveListener2;
import unnamed.ConnectDisabledListener;
import unnamed.CountryComparator2;

/**
 * 陌生人首页
 * 
 */
public class DalmemexConnectFragment extends BaseTabFragment implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, MyHandler.Callback, OnHomeBtnClickListener {

    private final String tag = "DalmemexConnectFragment";

    /**
     * Created on the first updateCountryGrid call and used both by the drawer's ExpandableListView
     * and by processResponse, which refills it.
     */
    private DalmemexConnectGridCountryAdapter countryAdapter;
    /**
     * Message codes dispatched in handleMessage; MSG_TIMEOUT is the code that userListTimer is
     * given to post.
     */
    public final int MSG_USER_LIST_READY = 103;
    private final int MSG_TIMEOUT = 104;
    public final int MSG_COUNTRY_RESPONSE = 120;
    public final int MSG_CONNECT_RESULT = 31;
    private final int MSG_REFRESH_LIST = 100;

    /**
     * Dialog ids for the switch in showDialogInternal.
     */
    private final int DIALOG_PROGRESS = 1000;
    public final int DIALOG_ACCOUNT_PICKER = 1001;
    private final int DIALOG_CONNECT_DISABLED = 1004;
    private final int DIALOG_CONFIRM = 1007;
    private final int DIALOG_NO_NETWORK = 1008;
    private final int DIALOG_EMPTY_LIST = 1009;
    public final int DIALOG_ADD_ACCOUNT = 1010;

    /**
     * Shown by onScroll only once the first visible position is past 30, and hidden again after it
     * is used.
     */
    private Button scrollTopButton;

    private GridView gridView = null;

    private DrawerLayout drawerLayout;

    private DalmemexConnectUserAdapter userAdapter = null;

    /**
     * Page number sent with the next user-list request. It starts at 1, goes up by one on each
     * MSG_USER_LIST_READY, and returns to 1 in onPause and selectCountry.
     */
    private int pageIndex = 1;

    /**
     * ISO code of the selected country, sent with every user-list request; onCreate sets it to
     * "ALL".
     */
    private String countryCode = "";

    private String countryName = "";

    /**
     * Holds the loaded user data, the preview data and the list of account uuids to filter out;
     * selectCountry resets it when the country changes.
     */
    private CCBreakdownHelper breakdownHelper = new CCBreakdownHelper();

    /**
     * Started after each user-list request with 30 * 1000, 1 * 1000 and MSG_TIMEOUT on handler;
     * stopped in onPause and before a new country is requested.
     */
    private RequestTimer userListTimer;

    /**
     * Passes messages to this fragment's handleMessage and also runs the delayed GridRequestTask.
     */
    private MyHandler handler = new MyHandler(this);

    /**
     * Users waiting for a connect result. Each MSG_CONNECT_RESULT consumes the first entry, and
     * listeners reach the list through getPendingUuids.
     */
    private List<DalmemexConnectUuid> pendingUuids = new ArrayList<DalmemexConnectUuid>();

    /**
     * Either ACTION_PREVIEW or ACTION_NORMAL, read from the arguments. It chooses the menu, what
     * the home button does, and whether the tab activity's drawer is used.
     */
    private int launchAction = ACTION_NORMAL;

    public static final String ACTION = "action";

    public static final int ACTION_PREVIEW = 1;

    public static final int ACTION_NORMAL = 2;

    private int firstVisibleItem = 0;

    private int visibleItemCount = 0;

    /**
     * Stays -1 until the first scroll-state change, so loadMoreUsers cannot see SCROLL_STATE_IDLE
     * before the user has scrolled.
     */
    private int scrollState = -1;

    /**
     * Starts true so that no page is requested by scrolling before the first list arrives.
     * loadMoreUsers sets it before sending and only MSG_USER_LIST_READY clears it, so at most one
     * page request is in flight.
     */
    private boolean userListPending = true;

    /**
     * Refilled in place by updateAccountFilter and passed to breakdownHelper as the uuids to
     * filter out.
     */
    private ArrayList<String> enabledDalmemexNums = new ArrayList<String>();

    /**
     * The one dialog this fragment shows at a time; every new dialog dismisses it first.
     */
    private Dialog dialog;

    private final String accountTypeCode = "ac";

    /**
     * Static, so every instance shares it. Its handler points at the resumed fragment and is
     * cleared in onPause, and MSG_CONNECT_RESULT reads its bundle.
     */
    private static Payload requestPayload = new Payload();

    private ServiceManager serviceManager;

    private ProgressBar progressBar;

    /**
     * After processResponse this holds countries with a count of 30 or more plus the synthetic
     * OTHERS entry; minorCountries holds those below 30.
     */
    List<Data> majorCountries = new ArrayList<Data>();

    List<Data> minorCountries = new ArrayList<Data>();

    // parse jason
    private int othersCount = 0;

    private RequestTimer gridTimer;

    /**
     * True when shared preferences already hold country totals; processResponse then skips
     * requesting the first user page.
     */
    private boolean hasCachedData = false;

    /**
     * While true the filter panel counts as open, and closing it through onClick unlocks the
     * drawer again.
     */
    private boolean filterPanelShown = false;

    private ExpandableListView leftMenuList;

    private View emptyStub = null;

    private Menu optionsMenu = null;

    private MenuItem earnCreditItem = null;

    private View earnCreditActionView = null;

    /**
     * One listener instance, attached to every earn-credit action view that onCreateOptionsMenu
     * inflates.
     */
    private EarnCreditClickListener earnCreditClickListener = new EarnCreditClickListener(this);

    // Count that show how many new earn credit offer there are
    private TextView earnCreditView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the host would never call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        Log.d("TAG>>>>>>>>>>", countryCode);
        // Every new fragment starts on the "ALL" country, and the title shows that country's name.
        countryCode = "ALL";
        countryName = CountryUtils.getCountryNameByIsoName(getActivity().getApplicationContext(), countryCode);

        Bundle bundle = getArguments();
        if (bundle != null) {
            launchAction = bundle.getInt(ACTION, ACTION_NORMAL);
        }

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The launch mode is read again here from the same arguments, so onCreateView sees the
        // same value as onCreate.
        Bundle bundle = getArguments();
        if (bundle != null) {
            launchAction = bundle.getInt(ACTION, ACTION_NORMAL);
        }
        // Inflated with no parent, so the root layout params are not resolved against a container
        // (hence the InflateParams suppression).
        return inflater.inflate(R.layout.layout_dalmemex_connect_page, null);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Finds the grid, progress bar and back-to-top button, and sets the column count.
        bindViews(rootView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // These fields may have been nulled while the fragment was off screen, so they are rebuilt
        // before use.
        if (null == breakdownHelper) {
            breakdownHelper = new CCBreakdownHelper();
        }

        if (null == requestPayload) {
            requestPayload = new Payload();
        }
        if (null == handler) {
            handler = new MyHandler(this);
        }
        // Results delivered through the shared payload reach this instance only between onResume
        // and onPause.
        requestPayload.handler = handler;

        serviceManager = MainApplication.getServiceManager(getActivity());
        serviceManager.setActivity(getActivity());
        serviceManager.registerIQCallback(iqCallback);
        serviceManager.registerCallback(serviceCallback);

        // The filter is refreshed on every resume so accounts enabled or disabled elsewhere are
        // taken into account.
        updateAccountFilter();

        // On the first resume this creates countryAdapter, which processResponse needs before any
        // country response can be handled; the grid request is posted only after this.
        updateCountryGrid();

        initGridRequest();

        // Preview mode shows breakdownHelper's preview data straight away instead of waiting for a
        // server page, and inflates the empty-list view.
        if (ACTION_PREVIEW == launchAction) {
            getActionBarActivity().supportInvalidateOptionsMenu();

            List<DalmemexConnectUuid> dalmemexConnectUuids = breakdownHelper.getPreViewData();
            userAdapter.setData(dalmemexConnectUuids);
            userAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            inflateEmptyStub();
        }

    }

    /**
     * Init grid when every time on resume
     */
    public void initGridRequest() {
        // Cached country totals under "dalmemex_connect_total"; an empty string means nothing is
        // cached.
        String totaldata = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance()).getString("dalmemex_connect_total",
                "");
        if (TextUtils.isEmpty(totaldata)) {
            hasCachedData = false;
        } else {
            hasCachedData = true;
        }
        GridRequestTask gridRequestTask = new GridRequestTask(this, totaldata);
        // Runs the task 200 ms later on the fragment's handler, after onResume has finished.
        handler.postDelayed(gridRequestTask, 200);
    }

    @Override
    public void onPause() {
        super.onPause();

        // A dialog left open could outlive the fragment's visible period, so it is dismissed here.
        DialogHelper.tryDismissDialog(dialog);

        // Detaching the handler first keeps late results from being delivered to a paused
        // fragment.
        requestPayload.handler = null;
        serviceManager.clearActivity(getActivity());
        serviceManager.unregisterIQCallback(iqCallback);
        serviceManager.unregisterCallback(serviceCallback);
        // Both timers are stopped and dropped so a timeout cannot fire while paused.
        if (null != gridTimer) {
            gridTimer.stopTimer();
            gridTimer = null;
        }
        if (null != userListTimer) {
            userListTimer.stopTimer();
            userListTimer = null;

        }
        // The next resume starts paging again from page 1.
        pageIndex = 1;
        serviceManager.clearActivity(getActivity());
    }

    /**
     * Registered in onResume and unregistered in onPause.
     */
    private final ServiceManager.Callback serviceCallback = new ServiceCallback(this);

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Profile data kept temporarily for the grid is flushed when the fragment is destroyed.
        MainApplication.getInstance().getProfileManager().flushTemporary();
        optionsMenu = null;
        earnCreditView = null;
        // The action view's listener is detached so the menu view no longer holds this fragment.
        if (earnCreditActionView != null) {
            earnCreditActionView.setOnClickListener(null);
            earnCreditActionView = null;
        }

    }

    @SuppressLint("NewApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The country name is set as the title first; preview mode then replaces it with the
        // dalmemex_connect string.
        setTitle(countryName);
        // The menu is cleared on every rebuild, so invalidations do not add duplicate items.
        menu.clear();
        optionsMenu = menu;
        Log.d(tag, "mLaunchCommand =" + launchAction);
        if (launchAction == ACTION_PREVIEW) {
            // In preview mode the earn-credit item is added only for India; the general connect
            // menu is then inflated after it.
            if (CountryUtils.isIndia(getActivity())) {
                inflater.inflate(R.menu.menu_dalmemex_connect_preview, menu);
                earnCreditItem = menu.findItem(R.id.earn_credit);
                if (null != earnCreditItem) {
                    {
                        earnCreditActionView = earnCreditItem.getActionView();
                        earnCreditView = (TextView) earnCreditActionView.findViewById(R.id.counter);
                        earnCreditActionView.setOnClickListener(earnCreditClickListener);
                        if (null != earnCreditView && null != earnCreditItem) {
                            WalletUtils.refreshEarnCreditCount(getActivity(), earnCreditView, earnCreditItem);
                        }
                    }
                }
            }
            inflater.inflate(R.menu.menu_dalmemex_connect, menu);
            PreviewDalmemexConnectFragmentActivity activity = getPreviewActivity();
            if (null != activity) {
                activity.setOnHomeClick(this);
            }
            setTitle(R.string.dalmemex_connect);
        } else if (launchAction == ACTION_NORMAL) {
            // In normal mode the earn-credit home menu is used if the device is in India or if
            // there is at least one enabled visible India phone number; the count comes from the
            // tab activity.
            if (CountryUtils.isIndia(getActivity())) {
                inflater.inflate(R.menu.menu_dalmemex_connect_home_page, menu);
                earnCreditItem = menu.findItem(R.id.earn_credit);
                if (null != earnCreditItem) {
                    {
                        earnCreditActionView = earnCreditItem.getActionView();
                        earnCreditView = (TextView) earnCreditActionView.findViewById(R.id.counter);
                        earnCreditActionView.setOnClickListener(earnCreditClickListener);
                        TabFragmentActivity tabActivity = getTabActivity();
                        if (null != tabActivity) {
                            tabActivity.refreshEarnCreditCount(earnCreditView, earnCreditItem);
                        }
                    }
                }
            } else if (!AccountsUtils.getEnabledVisibleIndiaPhoneNums(getActivity()).isEmpty()) {
                inflater.inflate(R.menu.menu_dalmemex_connect_home_page, menu);
                earnCreditItem = menu.findItem(R.id.earn_credit);
                if (null != earnCreditItem) {
                    {
                        earnCreditActionView = earnCreditItem.getActionView();
                        earnCreditView = (TextView) earnCreditActionView.findViewById(R.id.counter);
                        earnCreditActionView.setOnClickListener(earnCreditClickListener);
                        TabFragmentActivity tabActivity = getTabActivity();
                        if (null != tabActivity) {
                            tabActivity.refreshEarnCreditCount(earnCreditView, earnCreditItem);
                        }
                    }
                }
            }
            // In normal mode the home button opens the drawer, so the drawer is unlocked and this
            // fragment takes the home clicks.
            ActionBar actionBar = getActionBarActivity().getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            if (ACTION_NORMAL == launchAction) {
                TabFragmentActivity tabActivity = getTabActivity();
                if (null != tabActivity) {
                    tabActivity.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    tabActivity.setOnHomeClick(this);
                }
            } else {
                PreviewDalmemexConnectFragmentActivity activity = getPreviewActivity();
                if (null != activity) {
                    activity.setOnHomeClick(this);
                }
            }

            super.onCreateOptionsMenu(menu, inflater);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Starting a new connect conversation needs at least one enabled visible number; with
            // none, the add-account dialog is shown instead.
            case R.id.m04_add_conversation:

                List<String> enabledDalmemexNum = AccountsUtils.getEnabledVisibleDalmemexNum(getActivity());
                if (null == enabledDalmemexNum || enabledDalmemexNum.isEmpty()) {
                    showDialog(DIALOG_ADD_ACCOUNT);
                } else {
                    Intent intent = new Intent(getActivity().getApplicationContext(), SelectDalmemexNumContactActivity.class);
                    intent.putExtra(SelectDalmemexNumContactActivity.ACTION, SelectDalmemexNumContactActivity.ACTION_DALMEMEX_CONNECT_FRIEND);
                    startActivity(intent);
                }
                break;

            // The count passed on is the one the tab activity keeps, so nothing happens when the
            // host is not a TabFragmentActivity.
            case R.id.earn_credit:
                TabFragmentActivity tabActivity = getTabActivity();
                if (null != tabActivity) {
                    WalletUtils.handleEarnCreditOnClick(getActivity(), tabActivity.getEarnCreditCount());
                }
                break;
            case R.id.wallet:
                startActivity(new Intent(getActivity().getApplicationContext(), MyWalletActivity.class));
                break;
            // Opens the login page and finishes the host activity, so this screen is left for
            // good.
            case R.id.dalmemex_connect_menu_login:
                NavigationUtils.startLoginPageActivity(getActivity().getApplicationContext(), LoginPageActivity.ACTION_NONE);
                getActivity().finish();
                break;
            case R.id.settings:
                getTabActivity().goToPage(NavigationUtils.MainNavigation.me);
                break;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when this tab becomes current: it takes over the home button and builds the drawer's
     * country list. The drawerLayout stored here is the one later used to unlock the drawer after
     * the filter panel closes.
     */
    public void onPageSelected() {
        getTabActivity().setOnHomeClick(this);

        drawerLayout = getTabActivity().getDrawerLayout();
        setupLeftMenu();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * In preview mode home acts as back; in normal mode it opens or closes the tab activity's
     * drawer.
     */
    @Override
    public void onHomeButtonClick() {
        if (launchAction == ACTION_PREVIEW) {
            getActivity().onBackPressed();
        } else if (launchAction == ACTION_NORMAL) {
            if (getTabActivity().isDrawerOpen()) {
                getTabActivity().closeDrawer();
            } else {
                getTabActivity().openDrawer();
            }
        }
    }

    /**
     * Registered in onResume and unregistered in onPause.
     */
    private IQCallBack iqCallback = new IqCallback(this);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // In both launch modes, a click on a cell with an item opens the invite dialog for that
        // user.
        if (userAdapter.getItem(position) != null) {
            DalmemexConnectUuid item = (DalmemexConnectUuid) userAdapter.getItem(position);
            if (launchAction == ACTION_PREVIEW) {
                showInviteDialog(item);
            } else if (launchAction == ACTION_NORMAL) {
                showInviteDialog(item);
            }
        }

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Stored so that loadMoreUsers can check that the grid actually shows items.
        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;

        int visiblePosition = gridView.getFirstVisiblePosition();
        int visibility;

        // The button appears once the first visible position passes 30, for example 31, which in
        // the two-column grid is about 16 rows down.
        if (visiblePosition > 30) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        if (null != scrollTopButton) {
            scrollTopButton.setVisibility(visibility);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        // Every change of state tries to load more users, but only the idle state can pass
        // loadMoreUsers' checks.
        this.scrollState = scrollState;
        loadMoreUsers();
    }

    @Override
    public void onClick(View view) {

        Log.d(tag, "onClick(", view.getId(), ")");
        switch (view.getId()) {
            case R.id.back_to_top_button:
                // The zero-distance smooth scroll stops any fling in progress, so the setSelection
                // jump to the top stays in place.
                gridView.smoothScrollBy(0, 0);
                gridView.setSelection(0);
                scrollTopButton.setVisibility(View.INVISIBLE);
                break;
            // The button comes from the empty-list layout and opens the server announcement chat.
            case R.id.sendBtn:
                Intent intent = new Intent(getActivity().getApplicationContext(), ChatActivity.class);
                intent.putExtra("type", ChatsContract.Chats.TYPE_SERVER_ANNOUNCE);
                intent.putExtra("account_uuid", "user");
                intent.putExtra("subject_uuid", Announce.SUBJECT_UUID);
                startActivity(intent);
                break;
            case R.id.dalmemex_connect_filter_toggle:
                // When the panel is flagged as shown, the flag is cleared, the drawer unlocked and
                // the panel faded out over 250 ms; a panel still visible without the flag is faded
                // out as well.
                if (filterPanelShown) {
                    filterPanelShown = false;
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    View filterView1 = getView().findViewById(R.id.filterLayout);
                    AlphaAnimation filterAnimationOut = new AlphaAnimation(1, 0);
                    filterAnimationOut.setDuration(250);
                    filterView1.startAnimation(filterAnimationOut);
                    filterView1.setVisibility(View.GONE);
                }
                View filterView = getView().findViewById(R.id.filterLayout);
                if (null != filterView && filterView.getVisibility() == View.VISIBLE) {
                    AlphaAnimation filterAnimationOut = new AlphaAnimation(1, 0);
                    filterAnimationOut.setDuration(250);
                    filterView.startAnimation(filterAnimationOut);
                    filterView.setVisibility(View.GONE);
                }
                break;

            // Tapping the divider or the category list always closes the filter panel and unlocks
            // the drawer.
            case R.id.divider:
            case R.id.listview_category:
                filterPanelShown = false;
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                View filterView2 = getView().findViewById(R.id.filterLayout);
                AlphaAnimation filterAnimationOut2 = new AlphaAnimation(1, 0);
                filterAnimationOut2.setDuration(250);
                filterView2.startAnimation(filterAnimationOut2);
                filterView2.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void loadMoreUsers() {
        // A page is requested only when items are shown, scrolling is idle and no earlier request
        // is still pending.
        if (visibleItemCount > 0 && scrollState == SCROLL_STATE_IDLE) {
            if (!userListPending) {
                // Set before sending, so further idle events cannot send the same page again
                // before MSG_USER_LIST_READY.
                userListPending = true;
                serviceManager.mAdapter.sendDalmemexConnectUserListRequest(countryCode, pageIndex);
            }
        }
    }

    /**
     * The arguments always set ACTION to ACTION_PREVIEW, which onCreate and onCreateView read
     * back.
     */
    public static DalmemexConnectFragment newInstanceForPrview(int launchCommand) {
        Bundle args = new Bundle();
        args.putInt(ACTION, ACTION_PREVIEW);
        DalmemexConnectFragment fragment = new DalmemexConnectFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews(View rootView) {
        if (ACTION_NORMAL == launchAction) {
            // In normal mode the tab activity's menu is cleared before this page's views are set
            // up.
            getTabActivity().clearMenu();
        }

        gridView = (GridView) rootView.findViewById(R.id.dalmemex_gridview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_dalmemex_connect);
        // Two columns on phones and three on tablets; the adapter is given the same count so its
        // cells match the grid.
        int column = 2;
        if (MyPhoneUtils.isTablet()) {
            column = 3;
        }
        gridView.setNumColumns(column);
        userAdapter = new DalmemexConnectUserAdapter(getActivity().getApplicationContext(),
                MainApplication.getInstance().getProfileManager(), column);
        gridView.setAdapter(userAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(this);

        scrollTopButton = (Button) rootView.findViewById(R.id.back_to_top_button);
        scrollTopButton.setOnClickListener(this);
        scrollTopButton.setVisibility(View.GONE);
    }

    /**
     * Only normal mode has a drawer. It gets a new ExpandableListView backed by the shared
     * countryAdapter, with group and child click listeners that reach back into this fragment.
     */
    private void setupLeftMenu() {
        if (ACTION_NORMAL == launchAction) {
            TabFragmentActivity tabActivity = getTabActivity();
            if (null != tabActivity) {
                tabActivity.clearMenu();
                FrameLayout mLeftMenuContainer = getLeftMenuContainer();
                leftMenuList = new ExpandableListView(getActivity());

                leftMenuList.setBackgroundResource(R.drawable.slidingdrawer_bg);
                leftMenuList.setGroupIndicator(null);
                leftMenuList.setCacheColorHint(Color.TRANSPARENT);
                leftMenuList.setOnGroupClickListener(new LeftMenuGroupClickListener(this));
                leftMenuList.setOnChildClickListener(new LeftMenuChildClickListener(this));
                leftMenuList.setAdapter(countryAdapter);

                mLeftMenuContainer.addView(leftMenuList);
            }
        }
    }

    private void updateAccountFilter() {
        // The list is cleared in place rather than replaced, so breakdownHelper is given the same
        // refreshed contents each time.
        if (null == enabledDalmemexNums) {
            enabledDalmemexNums = new ArrayList<String>();
        } else {
            enabledDalmemexNums.clear();
        }
        enabledDalmemexNums.addAll(AccountsUtils.getEnabledVisibleDalmemexNum(getActivity().getApplicationContext(), ""));
        breakdownHelper.setFilterOutAccountUuid(enabledDalmemexNums);
    }

    /**
     * The first call only creates the adapter from the current lists. Later calls push the lists
     * into the adapter and hide the progress bar. It always returns true.
     */
    private boolean updateCountryGrid() {
        Log.d(tag, "updateCountryCursor()");
        if (null != countryAdapter) {
            countryAdapter.setCountryData(majorCountries, minorCountries);
            countryAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
        } else {
            countryAdapter = new DalmemexConnectGridCountryAdapter(getActivity().getApplicationContext(), majorCountries, minorCountries, 1);
        }
        return true;
    }

    private void processResponse(String result) {
        Log.d(tag, "processResponse resultStr = ", result);
        try {
            // The lists and the OTHERS total are cleared so a new response fully replaces the
            // previous one.
            majorCountries.clear();
            minorCountries.clear();
            othersCount = 0;
            // The response is a JSON object that maps ISO keys to user counts.
            JSONObject json = JsonHelper.stringToJSONObject(result);
            if (null != json) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    /*
                     * get key
                     */
                    String key = keys.next();
                    int count = JsonHelper.getIntFromJson(json, key);
                    CountryData countryDate = CountryUtils.COUNTRY_MAP.get(key);
                    // Keys missing from COUNTRY_MAP are skipped. Counts below 30 go to the minor
                    // list and add to othersCount; the rest go to the major list.
                    if (null != countryDate) {
                        Data data = new Data();
                        data.country = countryDate;
                        data.count = count;
                        // Example: for IN 120, US 45, FR 12 and DE 8, IN and US become major, FR
                        // and DE become minor, and othersCount ends at 20.
                        if (30 > data.count) {
                            Log.d(tag, "add country data to 'others' ", data);
                            minorCountries.add(data);
                            othersCount = othersCount + data.count;
                        } else {
                            Log.d(tag, "add country data", data);
                            majorCountries.add(data);
                        }
                    } else {
                        continue;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A synthetic OTHERS entry carries the summed minor counts (20 in the example above) and
        // is added to the major list, where sorting moves it to the end.
        Data OTHERS = new Data();
        OTHERS.country = CountryUtils.COUNTRY_MAP.get("OTHERS");
        OTHERS.count = othersCount;
        majorCountries.add(OTHERS);
        majorCountries = sortCountries(majorCountries);
        minorCountries = sortCountries(minorCountries);
        countryAdapter.setCountryData(majorCountries, minorCountries);
        countryAdapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);

        DialogHelper.tryDismissDialog(dialog);

        // With cached totals nothing more is requested here. Otherwise the first page is requested
        // with a timeout timer, or, if breakdownHelper reports that no request is needed, the grid
        // is filled from its cache.
        if (!hasCachedData) {
            if (breakdownHelper.needRequest()) {
                serviceManager.mAdapter.sendDalmemexConnectUserListRequest(countryCode, pageIndex);
                userListTimer = new RequestTimer(30 * 1000, 1 * 1000, handler, MSG_TIMEOUT);
                userListTimer.start();
            } else {
                handler.sendEmptyMessage(MSG_USER_LIST_READY);
            }
        }
    }

    private List<Data> sortCountries(List<Data> countries) {
        // A null or empty list is returned unchanged.
        if (countries == null || countries.isEmpty()) {
            return countries;
        }

        Collections.sort(countries, new CountryComparator2(this, null));

        // After the comparator sort, a single pass swaps an "ALL" entry to index 0 and "OTHERS" to
        // the last index. These are swaps, not shifts: in [A, OTHERS, ALL, B], OTHERS swaps with
        // B, then ALL swaps with A, giving [ALL, B, A, OTHERS].
        for (int i = 0; i < countries.size(); i++) {
            if ("ALL".equals(countries.get(i).country.iso)) {
                Collections.swap(countries, i, 0);
            }
            if ("OTHERS".equals(countries.get(i).country.iso)) {
                Collections.swap(countries, i, countries.size() - 1);
            }
        }

        return countries;
    }

    private void inflateEmptyStub() {
        // Inflating replaces the ViewStub in the hierarchy, so after the first call the lookup
        // returns null and later calls do nothing.
        ViewStub stub = (ViewStub) getView().findViewById(R.id.stub_empty_list);
        if (null != stub) {
            stub.setLayoutResource(R.layout.empty_dalmemex_connect_list);
            stub.inflate();
            ((ImageView) getView().findViewById(R.id.sendBtn)).setOnClickListener(this);
        }
    }

    private void openChatOrEnable(DalmemexConnectUuid uuid, String accountUuid) {
        // Nothing happens for a user with no profile uuid or for the user's own account.
        if (!TextUtils.isEmpty(uuid.profileUuid) && !accountUuid.equals(uuid.profileUuid)) {
            int dalmemexConnectState = AccountsUtils.getDalmemexConnect(getActivity(), accountUuid);
            // When the connect state for this account is 2, the chat opens, whether or not a chat
            // id already exists; any other state asks for confirmation through DIALOG_CONFIRM.
            if (2 == dalmemexConnectState) {
                long id = ChatsUtils.getId(getActivity(), accountUuid, uuid.profileUuid);
                if (id > 0) {
                    Intent intent = new Intent(getActivity(), ChatActivity.class);
                    intent.putExtra("type", 4);
                    intent.putExtra("account_uuid", accountUuid);
                    intent.putExtra("subject_uuid", uuid.profileUuid);
                    startActivity(intent);
                } else {
                    openChat(accountUuid, uuid.profileUuid);
                }
            } else {
                showDialog(DIALOG_CONFIRM);
            }

        }

    }

    /**
     * Opens ChatActivity with type 4, the account as the sender and the profile as the subject.
     */
    private void openChat(String accountUuid, String profileUuid) {
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("type", 4);
        intent.putExtra("account_uuid", accountUuid);
        intent.putExtra("subject_uuid", profileUuid);
        startActivity(intent);
    }

    private void selectCountry(Data data) {
        // A null selection is ignored. Otherwise paging, breakdownHelper, the scroll position and
        // the account filter are reset before the new request, so results from two countries are
        // not mixed.
        if (null != data) {
            showDialog(DIALOG_PROGRESS);
            pageIndex = 1;
            breakdownHelper.reset();
            gridView.setSelection(0);
            scrollTopButton.setVisibility(View.GONE);
            updateAccountFilter();
            // The old timer is stopped so it cannot fire a timeout against the new request.
            if (null != userListTimer) {
                userListTimer.stopTimer();
            }
            getTabActivity().closeDrawer();

            // Without an authenticated service, the no-network dialog replaces the progress dialog
            // and the current country stays as it was.
            if (!serviceManager.mAdapter.isServiceAuthenticated()) {
                showDialog(DIALOG_NO_NETWORK);
            } else {
                // The adapter is told whether the "ALL" country is selected.
                userAdapter.setCountryBoolean("ALL".equals(data.country.iso) ? true : false);
                Log.d(tag, "mCountryCode=", countryCode);
                countryCode = data.country.iso;
                countryName = data.country.name;
                setTitle(countryName);
                // Page 1 is requested for the new country and a new timeout timer is started.
                serviceManager.mAdapter.sendDalmemexConnectUserListRequest(countryCode, pageIndex);
                userListTimer = new RequestTimer(30 * 1000, 1 * 1000, handler, MSG_TIMEOUT);
                userListTimer.start();
            }

        }
    }

    /**
     * Show the specified dialog.
     * 
     * @param dialogId the dialog id
     * @see #DIALOG_NO_NETWORK #DIALOG_EMPTY_LIST #DIALOG_ADD_ACCOUNT
     */
    public synchronized void showDialog(int dialogId) {
        // Same as showDialogInternal with no extra arguments.
        showDialogInternal(dialogId, null);
    }

    private synchronized void showDialogInternal(int dialogId, Bundle args) {
        // Dialogs are shown only while the fragment is attached and visible, and any current
        // dialog is dismissed before a new one is built.
        if (!isDetached()) {
            if (!isVisible()) {
                return;
            }
            Log.e(tag, "dialog id = ", dialogId);
            DialogHelper.tryDismissDialog(dialog);

            switch (dialogId) {
                case DIALOG_PROGRESS:
                    dialog = ProgressDialog.show(getActivity(), "", getString(R.string.waite_for_connect), true, false);
                    break;

                case DIALOG_ACCOUNT_PICKER:

                    PopupAccountAdapter adapter = new PopupAccountAdapter(getActivity());
                    adapter.setItems(AccountsUtils.getEnabledVisibleDalmemexNum(getActivity()));
                    // The args bundle is used only here, handed to the account picker's adapter.
                    adapter.bundle = args;

                    dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.dalmemex_connect_pick_account)
                            .setAdapter(adapter, new AccountPickerListener2(this,adapter))
                            .setNegativeButton(R.string.cancel, null).create();
                    dialog.show();
                    break;

                case DIALOG_CONNECT_DISABLED:
                    dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.dalmemex_connect)
                            .setMessage(R.string.dalmemex_connect_disabled)
                            .setPositiveButton(R.string.ok, new ConnectDisabledListener(this))
                            .setCancelable(false).create();
                    dialog.show();
                    break;

                case DIALOG_CONFIRM:
                    dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.dalmemex_connect)
                            .setMessage(R.string.add_to_inbox_confirm)
                            .setPositiveButton(R.string.ok, new ConfirmPositiveListener2(this))
                            .setNegativeButton(R.string.cancel, new ConfirmNegativeListener2(this))
                            .setCancelable(false).create();
                    dialog.show();
                    break;

                case DIALOG_NO_NETWORK:
                    // The no-network dialog cannot be cancelled, so the user has to press OK.
                    dialog = DialogHelper.onCreateNoNetWorkDialog(getActivity(), R.string.ok, null);
                    dialog.setCancelable(false);
                    dialog.show();
                    break;

                case DIALOG_EMPTY_LIST:
                    // The empty-list dialog appears only when the grid has nothing to show;
                    // otherwise the current dialog is dismissed and no new one is shown.
                    if (null == userAdapter || userAdapter.getCount() <= 0) {
                        dialog = DialogHelper.onCreateNoNetWorkDialog(getActivity(), R.string.ok, null);
                        dialog.show();
                    }
                    break;

                case DIALOG_ADD_ACCOUNT:
                    AlertDialog.Builder builder = DialogHelper.createBaseAlertDialog(getActivity(),
                            R.string.add_accounts, R.string.dalmemex_connect_need_sim_msg, 0);
                    builder.setNegativeButton(R.string.ok, new AddAccountCancelListener(this));
                    builder.setPositiveButton(R.string.add_accounts, new AddAccountConfirmListener(this));
                    dialog = builder.show();
                    break;

            }

        }
    }

    private void showInviteDialog(DalmemexConnectUuid item) {
        // No invite is shown while the fragment is hidden or the host activity is finishing.
        if (!isVisible()) {
            return;
        }
        if (getActivity() != null && getActivity().isFinishing()) {
            return;
        }
        DialogHelper.tryDismissDialog(dialog);
        // The invite is a child DialogFragment tagged by its class name; it is given the launch
        // mode and a callback into this fragment.
        DialogFragment f = CCInviteDialogFragmentNew.newInstance(item, launchAction, new InviteDialogCallback(this));
        f.show(getChildFragmentManager(), f.getClass().getName());
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int requestAction) {
    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int requestAction) {
    }

    @Override
    public void onRefreshUI(boolean refresh) {
    }

    // accessors used by the fragment's listeners and callbacks (unnamed.*)
    public static MenuItem getEarnCreditItem(DalmemexConnectFragment f) { return f.earnCreditItem; }
    /**
     * These static accessors give listener classes direct access to the live fields.
     * getPendingUuids returns the list itself, so their changes affect the queue that
     * handleMessage consumes.
     */
    public static MyHandler getHandler(DalmemexConnectFragment f) { return f.handler; }
    public static CCBreakdownHelper getBreakdownHelper(DalmemexConnectFragment f) { return f.breakdownHelper; }
    public static RequestTimer getUserListTimer(DalmemexConnectFragment f) { return f.userListTimer; }
    public static String getCountryCode(DalmemexConnectFragment f) { return f.countryCode; }
    public static int getLaunchAction(DalmemexConnectFragment f) { return f.launchAction; }
    public static List<DalmemexConnectUuid> getPendingUuids(DalmemexConnectFragment f) { return f.pendingUuids; }
    /**
     * Returns the shared static payload that connect results are read from.
     */
    public static Payload getRequestPayload() { return requestPayload; }
    /**
     * These forward to the private methods so listeners can select a country, show a dialog with
     * arguments, or open a chat.
     */
    public static void selectCountry(DalmemexConnectFragment f, Data data) { f.selectCountry(data); }
    public static void showDialog(DalmemexConnectFragment f, int dialogId, Bundle args) { f.showDialogInternal(dialogId, args); }
    public static void openChatOrEnable(DalmemexConnectFragment f, DalmemexConnectUuid uuid, String accountUuid) { f.openChatOrEnable(uuid, accountUuid); }

    private PreviewDalmemexConnectFragmentActivity getPreviewActivity() {
        // Returns null when the host is not the preview activity, so callers check before use.
        return (getActivity() instanceof PreviewDalmemexConnectFragmentActivity) ? (PreviewDalmemexConnectFragmentActivity) getActivity()
                : null;
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive while the fragment is detached or hidden are dropped, not queued.
        if (isDetached())
            return;
        if (!isVisible()) {
            return;
        }
        Log.i(tag, "handleMessage:", msg.what, " [this=", this, "]");

        switch (msg.what) {

            case MSG_CONNECT_RESULT:
                // The bundle is read before the payload is reset, so each connect result is
                // handled once.
                Bundle resultData = requestPayload.bundle;
                requestPayload.reset();
                if (resultData == null)
                    break;

                if (resultData.getBoolean("success") == true) {
                    Log.d(tag, "Dalmemex connect is enabled");
                    int state = resultData.getInt("dalmemex_connect");
                    String accountUuid = resultData.getString("dalmemex_number");

                    AccountsUtils.setDalmemexConnect(getActivity().getApplicationContext(), accountUuid, state);

                    // State 2 means connect is enabled: the oldest pending user is removed and a
                    // chat opens with it. State 1 shows the disabled dialog; any other state or a
                    // failed request drops the oldest pending user and shows the no-network
                    // dialog.
                    if (2 == state) {
                        DalmemexConnectUuid uuid = pendingUuids.get(0);
                        pendingUuids.remove(0);
                        openChat(accountUuid, uuid.profileUuid);

                    } else {
                        if (1 == state) {
                            Log.d(tag, "Dalmemex connect is disabled");
                            pendingUuids.remove(0);
                            showDialog(DIALOG_CONNECT_DISABLED);
                        } else {
                            if (!pendingUuids.isEmpty()) {
                                pendingUuids.remove(0);
                            }
                            DialogHelper.tryDismissDialog(dialog);
                            showDialog(DIALOG_NO_NETWORK);
                        }
                    }
                } else {
                    if (!pendingUuids.isEmpty()) {
                        pendingUuids.remove(0);
                    }
                    DialogHelper.tryDismissDialog(dialog);
                    showDialog(DIALOG_NO_NETWORK);

                }
                break;

            case MSG_REFRESH_LIST:
                Log.d(tag, "case MSG_ID_REFRESH_LIST");
                WalletUtils.refreshEarnCreditCount(getActivity(), earnCreditView, earnCreditItem);
                break;

            case MSG_COUNTRY_RESPONSE:
                // The country counts arrive as a JSON string under "result".
                String data = msg.getData().getString("result");
                processResponse(data);
                break;

            case MSG_USER_LIST_READY:
                DialogHelper.tryDismissDialog(dialog);
                // Clearing the pending flag allows the next idle scroll to send a request. After
                // the first list arrives pageIndex goes from 1 to 2, so that request asks for page
                // 2.
                userListPending = false;
                pageIndex += 1;
                List<DalmemexConnectUuid> dalmemexConnectUuids = breakdownHelper.getCachedData();
                userAdapter.setData(dalmemexConnectUuids);
                userAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                break;

            case MSG_TIMEOUT:
                // A timeout shows a dialog only when the grid is still empty.
                showDialog(DIALOG_EMPTY_LIST);
                break;

            default:
                break;
        }
    }
}
