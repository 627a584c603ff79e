/*
 * Runs the app's main tabbed screen. A ViewPager holds the friends, channels, chats and profiles
 * fragments, plus a coupon fragment when the account has an India phone number, and a TabLayout
 * and side drawer sit around it. Each onResume starts an update check limited to once an hour,
 * refreshes the user's profile when the screen was paused for over 30 seconds, and schedules
 * last-seen polling on a background thread. Results come back through MyHandler into
 * handleMessage, which opens legacy managed dialogs by id. Their buttons are rewired in
 * onPrepareDialog before each showing. onPause cancels the polling and removes the page listener
 * that onResume added.
 */
package com.dalmemex.client.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.base.RequestPermissionActivity;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.app.coupon.CouponFragment;
import com.dalmemex.client.app.fragment.ChannelsExploreFragment;
import com.dalmemex.client.app.fragment.ChatsFragment;
import com.dalmemex.client.app.fragment.FriendsFragment;
import com.dalmemex.client.app.fragment.OnHomeBtnClickListener;
import com.dalmemex.client.app.fragment.OnLastSeenUpdatedListener;
import com.dalmemex.client.app.fragment.ProfilesFragment;
import com.dalmemex.client.app.game.GameDialogFragment;
import com.dalmemex.client.controller.FacebookManager;
import com.dalmemex.client.controller.LastSeenManager;
import com.dalmemex.client.controller.SessionTools;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.controller.game.GameManager;
import com.dalmemex.client.model.request.ForceUpdateResponse;
import com.dalmemex.client.widget.PagerFragmentAdapter;
import com.dalmemex.edge.response.FacebookProfileResponse;
import com.dalmemex.edge.response.MyUserProfileResponse;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.QueryLatestVersionRequest;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.GooglePlayUtil;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Helper;
import com.dalmemex.util.LauncherBadgeUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyDateUtils;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.ToastUtils;
import com.dalmemex.util.Version;
import com.dalmemex.util.VersionUtils;
import com.dalmemex.util.statics.StaticTracker;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The activity is its own page-change listener, MyHandler callback and LastSeenManager callback.
 * Each of these is registered in onResume and, except the handler, removed again in onPause.
 */
public class TabFragmentActivity extends RequestPermissionActivity implements ViewPager.OnPageChangeListener, MyHandler.Callback, LastSeenManager.Callback {
    private final String logTag = "TabFragmentActivity";
    private PagerFragmentAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private OnHomeBtnClickListener onHomeClick;
    /**
     * Set in onPause and read in onResume to decide whether the profile is stale. It starts at 0,
     * so the first resume always refreshes, because the elapsed time is then far over 30 seconds.
     */
    private long lastPauseTime;
    /**
     * Timestamp of the last back press that showed the exit toast. It starts at 0, so the first
     * press always shows the toast instead of exiting.
     */
    private long lastBackPressTime;
    /**
     * Written by onPrepareDialog for dialogs 1000 and 1006. It is kept as a field because the
     * storage-permission result arrives later in onRequestPermissionGranted, which passes this URL
     * to the update activity.
     */
    private String updateUrl;

    // Force Update
    private final int forceUpdateMessageId = 100;
    /**
     * The message's what value for the getMyProfile reply, which handleMessage routes to the
     * account checks.
     */
    private final int profileMessageId = 17;
    /**
     * Posted through the handler when a token refresh returns 404, so handleMessage shows dialog
     * 1005.
     */
    private final int accountDisabledMessageId = 18;
    private final int unusedMessageId = 24;
    /**
     * Static, so every instance of this activity shares it. QueryLatestVersionRequest fills its
     * bundle and result code, and handleMessage copies them and calls reset() before acting on
     * them. checkForceUpdate points its handler at the current instance before each request.
     */
    private static AsyncRequest.Payload updatePayload = new AsyncRequest.Payload();
    /**
     * Static time in milliseconds before which no update check runs. onCreate sets it to 0 so a
     * new activity checks on its first resume, and each check moves it one hour ahead.
     */
    static long nextUpdateCheckTime = 0;
    /**
     * Counts profile requests since the last resume. A 401 on request 1 triggers one token refresh
     * and a retry. A 401 on a later request shows dialog 1005.
     */
    private int profileCheckCount;

    /**
     * The same key is used for the saved instance state and the launching intent's extras, so both
     * restore the selected tab the same way.
     */
    private final String pageNumKey = "page_num";

    /**
     * Built with this activity, which implements MyHandler.Callback, so the replies to the version
     * and profile requests end up in handleMessage.
     */
    private final MyHandler handler = new MyHandler(this);
    private Toast toast = null;

    /**
     * Icon order must match the fragment order in setupViewPager: four tabs when there is no
     * coupon fragment.
     */
    private int[] tabIconsWithoutCoupon = {
            R.drawable.friends_tab,
            R.drawable.channel_tab,
            R.drawable.chat_tab,
            R.drawable.me_tab
    };

    /**
     * Five icons, with the coupon at index 3, matching the fragment that setupViewPager inserts
     * before the profiles tab for India users.
     */
    private int[] tabIconsWithCoupon = {
            R.drawable.friends_tab,
            R.drawable.channel_tab,
            R.drawable.chat_tab,
            R.drawable.coupon_tab,
            R.drawable.me_tab
    };

    /**
     * Decided once in onCreate, before the pager is built. It then selects the fragment list, the
     * icon array, the offscreen limit and the position-to-page mapping in trackPageClick.
     */
    private boolean isIndiaUser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tap_bar_main);

        // This must be set before setupViewPager and setupTabIcons, because both branch on it.
        isIndiaUser = AccountManager.getInstance().haveIndiaPhoneNumber();
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The side drawer is filled and unlocked only by a tab that uses it (the connect grid's countries).
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The adapter has to be attached before setupWithViewPager, which creates one tab per
        // adapter page. setupTabIcons has to come after that, because it indexes those tabs.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        setupTabIcons();

        // Makes shouldCheckForUpdate return true, so the first onResume of this activity always
        // sends a version request.
        setNextUpdateCheck(0);

        if (AccountManager.getInstance().isValidUser()) {
            Helper.updatePushToken(getApplicationContext());
        }

        MyDateUtils.update(this);

        // Saved state wins over the intent extra. Bundle.getInt returns 0 for a missing key, so
        // with neither source the first tab is shown.
        int pageNumber = 0;
        if (savedInstanceState != null) {
            pageNumber = savedInstanceState.getInt(pageNumKey);
        } else {
            Bundle extra = this.getIntent().getExtras();
            if (extra != null) {
                pageNumber = extra.getInt(pageNumKey);
            }
        }
        // Runs after setupTabIcons has selected tab 0, so a restored page number overrides that
        // default selection.
        viewPager.setCurrentItem(pageNumber);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Fires only between onResume and onPause, because the listener is added and removed there.
     * The options menu is rebuilt so the toolbar can change per tab.
     */
    @Override
    public void onPageSelected(int position) {
        Log.d(logTag, "onPageSelected() position=" + position);
        invalidateOptionsMenu();
        trackPageClick(position);
    }

    /**
     * Walks the tab count rather than the array length. The chosen array always has as many
     * entries as setupViewPager adds fragments: five with the coupon, four without.
     */
    private void setupTabIcons() {
        int[] tabIcons = isIndiaUser ? tabIconsWithCoupon : tabIconsWithoutCoupon;

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            tabLayout.getTabAt(i).setIcon(tabIcons[i]);
        }
        tabLayout.getTabAt(0).select();
    }

    /**
     * Fragments are added in tab order, with the coupon fragment only for India users. The
     * offscreen limit is the page count minus one (4 of 5, or 3 of 4), so the pager keeps every
     * fragment alive and never destroys a tab when the user moves away from it.
     */
    private void setupViewPager(ViewPager viewPager) {
        pagerAdapter = new PagerFragmentAdapter(getSupportFragmentManager());
        pagerAdapter.addFrag(new FriendsFragment());
        pagerAdapter.addFrag(new ChannelsExploreFragment());
        pagerAdapter.addFrag(new ChatsFragment());

        if (isIndiaUser) {
            pagerAdapter.addFrag(new CouponFragment());
        }

        pagerAdapter.addFrag(new ProfilesFragment());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(isIndiaUser ? 4 : 3);
    }

    /**
     * Maps the position through NavigationUtils with the coupon flag, because positions after the
     * chats tab shift by one when the coupon tab exists. Pages with no case here, such as the
     * profile tab, send no click event.
     */
    private void trackPageClick(int position) {
        NavigationUtils.MainNavigation page = NavigationUtils.MainNavigation.fromInt(position, isIndiaUser);

        switch (page) {
            case chats:
                StaticTracker.trackClickEventwBasicInfo(this, "Click_Chat_List");
                break;
            case channels_explore:
                StaticTracker.trackClickEventwBasicInfo(this, "Click_More_List");
                break;
            case friends:
                StaticTracker.trackClickEventwBasicInfo(this, "Click_Friend_List");
                break;
            case coupon:
                StaticTracker.trackClickEventwBasicInfo(this, "Click_Coupon");
                break;
        }
    }

    /**
     * Replaces the stored intent so later getIntent calls see the newest one. The page extra is
     * read only in onCreate, so a new intent alone does not change the selected tab.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs first in onResume, but shouldCheckForUpdate limits it to once an hour across all
        // resumes.
        checkForceUpdate();

        // Reset before refreshMyProfile increments it, so the first request of this resume counts
        // as 1 in the 401 handling.
        profileCheckCount = 0;
        // Example: paused at t=0 and resumed at t=45 s, the gap of 45 000 ms exceeds 30 000, so
        // the profile is fetched again. Resumed at t=10 s, it is not.
        if (System.currentTimeMillis() - lastPauseTime > 30 * 1000L) {
            refreshMyProfile();
        }

        LauncherBadgeUtils.clearBadge(getApplicationContext());
        AccountManager.getInstance().checkAccessTokenAndRefresh();
        refreshToken();

        // Registered before the polling thread starts, so no last-seen update can arrive before
        // this activity listens for it.
        lastSeenManager.registerCallback(this);
        // A worker thread keeps the game update check and the contact and chat queries off the UI
        // thread. mergeLists joins the may-know contacts with the single-chat JIDs without
        // duplicates before they are scheduled for last-seen polling.
        new Thread(new Runnable() {
            @Override
            public void run() {
                GameManager.getInstance().checkForUpdate();
                lastSeenManager.schedule(mergeLists(ProfilesUtils.getMayKnowContactCursor(TabFragmentActivity.this.getApplicationContext()),
                        ChatsUtils.getAllSingleUserChatJids(TabFragmentActivity.this.getApplicationContext())),
                        100, 10000);
            }

        }).start();

        // Paired with removeOnPageChangeListener in onPause. Adding it here on each resume keeps
        // the listener from being registered twice.
        viewPager.addOnPageChangeListener(this);
        MainApplication.getInstance().mMTM.bindDisplayActivity(this);
    }

    /**
     * An instance field initializer runs before onCreate, so this manager exists by the time
     * onResume and onPause use it, even though it is declared below them.
     */
    private LastSeenManager lastSeenManager = new LastSeenManager();

    /**
     * Either list may be null and is then treated as empty. The HashSet removes duplicates but
     * does not keep the order. Example: ["a","b"] and ["b","c"] give a list of the three values
     * "a", "b" and "c" in any order.
     */
    private List<String> mergeLists(List<String> list1, List<String> list2) {
        list1 = (list1 == null) ? new ArrayList<String>() : list1;
        list2 = (list2 == null) ? new ArrayList<String>() : list2;

        // create a set from list1 and add all elements from list2 to set
        Set<String> set = new HashSet<String>(list1);
        set.addAll(list2);

        // define a new list and assign the unique elements to it
        List<String> uniqueList = new ArrayList<String>(set);
        return uniqueList;
    }

    /**
     * Refresh access token
     */
    public void refreshToken() {
        /**
         * Update Facebook access token
         */
        if (!TextUtils.isEmpty(AccountManager.getInstance().getAccountInfo().getFacebookId())) {
            // Only accounts with a stored Facebook id get here. The account info is written back
            // only when the SDK token is non-empty and differs from the stored one, which avoids
            // needless updateAccountInfo calls.
            String accessToken = FacebookManager.getInstance().getToken();
            AccountInfo accountInfo = AccountManager.getInstance().getAccountInfo();
            if (accountInfo != null && !TextUtils.isEmpty(accessToken) && !accessToken.equals(accountInfo.getFacebookToken())) {
                accountInfo.setFacebookToken(accessToken);
                AccountManager.getInstance().updateAccountInfo(accountInfo);
            }
        }
    }

    /**
     * @param nav is type of MainNavigation
     */
    public void goToPage(NavigationUtils.MainNavigation nav) {
        // Uses the enum's ordinal as the page index. This lands on the intended tab only while the
        // declaration order of MainNavigation matches the order of fragments in the adapter.
        viewPager.setCurrentItem(nav.ordinal());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Read by the next onResume to measure how long the screen was away.
        lastPauseTime = System.currentTimeMillis();

        // Stops the polling and detaches the callback, so no updates reach fragments while the
        // screen is not in the foreground.
        lastSeenManager.cancel();
        lastSeenManager.unregisterCallback(this);
        viewPager.removeOnPageChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Repeats the onPause teardown for the case where the activity is destroyed.
        lastSeenManager.cancel();
        lastSeenManager.unregisterCallback(this);
    }

    /**
     * Both onSaveInstanceState overloads store the current page under the same key, so onCreate
     * can restore it whichever overload the framework calls.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putInt(pageNumKey, viewPager.getCurrentItem());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(pageNumKey, viewPager.getCurrentItem());
    }

    @Override
    public void onBackPressed() {

        // Back must be pressed twice within 2 seconds to quit. Example: a press at t=0 shows the
        // toast, a press at t=1.5 s exits, and a press at t=2.5 s would show the toast again and
        // restart the window.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, R.string.toast_back_press, Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            // Exiting kills the session, finishes the activity and then ends the whole process,
            // rather than only closing this screen.
            SessionTools.getInstance().forceKillSession();
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Legacy managed dialogs are created once per id and then reused. Any button whose action
     * depends on the request's data is given a null listener here and replaced in onPrepareDialog
     * each time the dialog is shown.
     */
    @Deprecated
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The force-update dialog. It cannot be cancelled, and Cancel closes the activity. The
            // positive button gets its real handler in onPrepareDialog.
            case 1000:
                dialog = DialogHelper.getAlertBuilder(this).setTitle(R.string.splashActivity_Dialog_Update_Available_title_onetime).setMessage(R.string.update_notification_title_onetime)
                        .setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setCancelable(false).create();
                break;
            // Shown when the update would not fit in storage. Its message, which holds the size,
            // is filled in by onPrepareDialog, and OK closes the activity.
            case 1001:
                dialog = DialogHelper.getAlertBuilder(this)
                        .setTitle(R.string.update_dlg_not_enough_space_title)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setCancelable(false).create();
                break;
            // Shown for a forced update when the server bundle's "support" flag is false. The only
            // way out is OK, which finishes the activity.
            case 1004:
                dialog = DialogHelper.getAlertBuilder(this).setTitle(R.string.dialog_no_logger_support_title).setMessage(R.string.dialog_no_logger_support_msg)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setCancelable(false).create();
                break;


            // Shown when the account is in use elsewhere, is not linked, or is disabled. OK logs
            // out of Branch, deletes the local account and finishes the activity. The dialog
            // cannot be cancelled, so that is the only exit.
            case 1005:
                dialog = DialogHelper.getAlertBuilder(this)
                        .setTitle(R.string.chat_number_in_used_by_other_phone_title)
                        .setMessage(R.string.dialog_your_account_used_by_other)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Branch.getInstance().logout();
                                AccountManager.getInstance().deleteUserAccount(getApplicationContext());
                                finish();
                            }
                        })
                        .setCancelable(false).create();
                break;

            // The optional-update dialog. It can be cancelled, and all three buttons are replaced
            // in onPrepareDialog with handlers that can see the size, URL and version.
            case 1006:
                dialog = DialogHelper.getAlertBuilder(this).setTitle(R.string.dialog_new_version_remind_update_title)
                        .setMessage(R.string.dialog_new_version_update_message)
                        .setPositiveButton(R.string.dialog_new_version_update_button_txt, null)
                        .setNeutralButton(R.string.dialog_new_version_no_button_txt, null)
                        .setNegativeButton(R.string.dialog_new_version_later_button_txt, null).setCancelable(true)
                        .create();
                break;


            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog call with that call's bundle. Every call that opens dialog 1000,
     * 1001 or 1006 passes a bundle, and these cases read from it.
     */
    @Deprecated
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
        Log.d(logTag, "onPrepareDialog(", id, ")");
        super.onPrepareDialog(id, dialog, args);

        switch (id) {
            case 1000: {
                // Stored in the field instead of a local, because onRequestPermissionGranted reads
                // it after the permission prompt returns.
                updateUrl = args.getString("url");
                final long size = args.getLong("size");
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.yes), new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checks free space against the download size first. If it is short, the
                        // size is passed on to dialog 1001 so that dialog can show it.
                        if (!QueryLatestVersionRequest.checkMemoryOk(size)) {
                            Bundle args = new Bundle();
                            args.putLong("size", size);
                            showDialog(1001, args);
                        } else {
                            if (updateUrl == null) {
                                return;
                            }
                            // A direct .apk over http or https needs the storage permission first.
                            // Check code 1000 is what sends the flow to the update activity in
                            // onRequestPermissionGranted. Any other URL opens the Play store and
                            // finishes the activity, because this update is forced.
                            if (URLUtil.isHttpUrl(updateUrl) && updateUrl.endsWith(".apk")) {
                                checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE, 1000);
                            } else if (URLUtil.isHttpsUrl(updateUrl) && updateUrl.endsWith(".apk")) {
                                checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE, 1000);
                            } else {
                                GooglePlayUtil.intentGooglePlay(TabFragmentActivity.this, updateUrl);
                                TabFragmentActivity.this.finish();
                            }
                        }
                    }
                });
                break;
            }
            case 1001: {
                final long size = args.getLong("size");
                ((AlertDialog) dialog).setMessage(getString(R.string.update_dlg_not_enough_space, size / 1024 / 1024));
                break;
            }
            // Same download path as the forced update, except that a non-.apk URL opens the Play
            // store without finishing the activity, since this update is optional.
            case 1006: {
                final long size = args.getLong("size");
                updateUrl = args.getString("url");
                final String lastVersion = args.getString("last_version");
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.dialog_new_version_update_button_txt),
                        new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StaticTracker.trackClickEventwBasicInfo(TabFragmentActivity.this.getApplicationContext(),
                                        "Click_Version_Update_OK");
                                if (!QueryLatestVersionRequest.checkMemoryOk(size)) {
                                    Bundle args = new Bundle();
                                    args.putLong("size", size);
                                    showDialog(1001, args);
                                } else {
                                    if (updateUrl == null) {
                                        return;
                                    }
                                    if (URLUtil.isHttpUrl(updateUrl) && updateUrl.endsWith(".apk")) {
                                        checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE, 1000);
                                    } else if (URLUtil.isHttpsUrl(updateUrl) && updateUrl.endsWith(".apk")) {
                                        checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE, 1000);
                                    } else {
                                        GooglePlayUtil.intentGooglePlay(TabFragmentActivity.this, updateUrl);
                                    }
                                }
                            }
                        });
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_NEGATIVE,
                        getText(R.string.dialog_new_version_later_button_txt), new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StaticTracker.trackClickEventwBasicInfo(TabFragmentActivity.this.getApplicationContext(),
                                        "Click_Version_Update_Later");

                            }
                        });
                ((AlertDialog) dialog).setButton(DialogInterface.BUTTON_NEUTRAL, getText(R.string.dialog_new_version_no_button_txt),
                        new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // set skip version
                                MainApplication.getInstance().getConfig().putStringPrefs("com.dalmemex.version.skip", lastVersion);
                                StaticTracker.trackClickEventwBasicInfo(TabFragmentActivity.this.getApplicationContext(),
                                        "Click_Version_Update_Deny");
                            }
                        });
                break;
            }

        }

    }

    /**
     * The next check is moved one hour ahead before the request is sent, so a quick pause and
     * resume does not send a second request. The shared payload's handler is pointed at this
     * instance's handler, so the reply comes here.
     */
    private void checkForceUpdate() {
        if (!shouldCheckForUpdate()) {
            return;
        }

        Log.d(logTag, "running check force update...");
        setNextUpdateCheck(System.currentTimeMillis() + 3600 * 1000);
        updatePayload.handler = handler;
        QueryLatestVersionRequest.start(this, updatePayload, forceUpdateMessageId);
    }

    /**
     * Each call counts toward profileCheckCount, which the 401 handling uses to allow exactly one
     * token-refresh retry per resume.
     */
    private void refreshMyProfile() {
        AccountManager.getInstance().getMyProfile(handler, profileMessageId, true);
        profileCheckCount++;
    }

    private void setNextUpdateCheck(long nextCheckTime) {
        Log.d(logTag, "force update next check :", DateFormat.format("yyyy-MM-dd hh:mm:ss", nextCheckTime));
        nextUpdateCheckTime = nextCheckTime;
    }

    /**
     * True once the scheduled time has passed, or when now is more than an hour before it, which
     * covers a device clock set back. Example: scheduled 10:00. At 10:01 it is true. At 9:30 it is
     * false. At 8:30 it is true, because 8:30 is before 9:00.
     */
    private boolean shouldCheckForUpdate() {
        Log.d(logTag, "isNextCheckUpdate at :", DateFormat.format("yyyy-MM-dd hh:mm:ss", nextUpdateCheckTime));
        long currentTime = System.currentTimeMillis();
        boolean nextUpdate = (currentTime > nextUpdateCheckTime) || (currentTime < nextUpdateCheckTime - (3600 * 1000));
        return nextUpdate;
    }

    /**
     * Check code 1000 comes from the update dialogs. Once storage is granted, the update activity
     * downloads from updateUrl and this screen closes.
     */
    @Override
    public void onRequestPermissionGranted(int requestCode, int checkCode) {
        switch (requestCode) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE: {
                switch (checkCode) {
                    case 1000: {
                        NavigationUtils.startUpdateActivity(this, updateUrl);
                        finish();
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int checkCode) {
        switch (requestCode) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE: {
                switch (checkCode) {
                    case 1000: {
                        finish();
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {

        // Replies that arrive while the base activity's mIsRunning flag is false are dropped, so
        // no dialog is opened for a screen that is not running.
        if (!mIsRunning) {
            Log.d(logTag, "TabFragmentActivity is not running, skip msg id =", msg.what);
            return;
        }

        switch (msg.what) {
            case forceUpdateMessageId:
                // A null bundle means there is no version result to act on. The result is copied
                // into locals and the payload is reset before use, so the same result is never
                // processed twice.
                if (updatePayload.bundle != null) {
                    int resultCode = updatePayload.resultCode;
                    Bundle bundle = updatePayload.bundle;
                    Log.i(logTag, "MSG_ID_CHECK_FORCE_UPDATE result code = " + resultCode);
                    Log.d(logTag, " MSG_ID_CHECK_FORCE_UPDATE bundle = " + bundle);
                    updatePayload.reset();
                    if (200 == resultCode) {
                        boolean force = bundle.getBoolean("force_update");
                        String url = bundle.getString("url");
                        Long fileSize = bundle.getLong("size");
                        // When Play services are available, the server URL is replaced with the
                        // Play store URL in both the local and the bundle. The dialog then leads
                        // to the store instead of a direct .apk download.
                        if (GooglePlayUtil.checkPlayServices(this)) {
                            bundle.putString("url", GooglePlayUtil.getGooglePlayUrl());
                            url = GooglePlayUtil.getGooglePlayUrl();
                        }

                        if (force) {
                            Log.d(logTag, "URL=", url, ", size=", fileSize);
                            // A forced update with "support" opens the update dialog. Without it,
                            // dialog 1004 can only close the screen.
                            if (bundle.getBoolean("support")) {
                                showDialog(1000, bundle);
                            } else {
                                showDialog(1004);
                            }
                        } else {
                            // For an optional update, the latest version from the server is
                            // compared with the installed version and with any version the user
                            // chose to skip.
                            ForceUpdateResponse.VersionInfo latestVersion = GsonHelper.fromJson(bundle.getString("latest_version"),
                                    ForceUpdateResponse.VersionInfo.class);
                            String skipVersion = MainApplication.getInstance().getConfig()
                                    .getStringPrefs("com.dalmemex.version.skip", null);

                            Version skip = null;
                            if (!TextUtils.isEmpty(skipVersion)) {
                                skip = new Version(skipVersion);
                            }
                            Version current = new Version(VersionUtils.getVersionName(this));
                            Version last = new Version(latestVersion.getVersion());

                            // The prompt appears only when the latest version compares above the
                            // installed one and either no skip version is stored or the latest
                            // also compares above it. If the stored skip equals the latest,
                            // compareTo(skip) is not 1, so nothing is shown.
                            if (last.compareTo(current) == 1) {
                                if (skip == null
                                        || (last.compareTo(skip) == 1 && !last.equals(skip))) {
                                    // Added to the bundle so that onPrepareDialog's "no" button
                                    // knows which version to store as skipped.
                                    bundle.putString("last_version", latestVersion.getVersion());
                                    showDialog(1006, bundle);
                                }
                            }
                        }
                    }
                }
                break;
            case profileMessageId:
                Bundle data = msg.getData();
                int resultCode = data.getInt("code");
                Log.d(logTag, "EVENT_VERIFY_ACCOUNT_IS_ENABLE , resultCode =", resultCode);
                // On the first 401 of this resume, the token is refreshed. A result in 200–399
                // fetches the profile again, making profileCheckCount 2, so a second 401 goes
                // straight to dialog 1005. A 404 posts the account-disabled message. Any other
                // result does nothing.
                if (401 == resultCode) {
                    if (profileCheckCount == 1) {
                        AccountManager.getInstance().refreshAccessToken(new AccountManager.RefreshAccessTokenLister() {
                            @Override
                            public void onRefreshComplete(int resultCode) {
                                if (resultCode >= 200 && resultCode < 400) {
                                    refreshMyProfile();
                                } else if (resultCode == 404) {
                                    // Sent through the handler instead of calling showDialog here,
                                    // so the dialog opens from handleMessage, which also applies
                                    // the running check.
                                    handler.sendEmptyMessage(accountDisabledMessageId);
                                }
                            }
                        });
                    } else {
                        showDialog(1005);
                    }
                } else if (200 == resultCode) {
                    // A 200 reply carries the profile JSON. If it does not parse, parsing yields
                    // null and no account checks run.
                    String myProfileJson = data.getString("body");
                    MyUserProfileResponse myProfileResponse = GsonHelper.fromJson(myProfileJson, MyUserProfileResponse.class);
                    if (myProfileResponse != null) {
                        boolean isLinkingToAccount = myProfileResponse.isLinkingToAccount();
                        if (!isLinkingToAccount) {
                            // users without a linked account are not supported
                            showDialog(1005);
                        } else {
                            AccountManager am = AccountManager.getInstance();
                            // check server side facebook profile
                            if (am.isFacebookUser()) {
                                // A server Facebook profile that is present but has an empty id
                                // means the link is gone on the server, so the local Facebook link
                                // is removed.
                                FacebookProfileResponse facebookProfile = myProfileResponse.getFacebookProfile();
                                if (facebookProfile != null
                                        && TextUtils.isEmpty(facebookProfile.getId())) {
                                    // remove OUR facebook profile !!!
                                    am.removeFacebook();
                                }
                            }

                            // check up-to-date phone number.
                            if (am.havePhoneNumber()) {
                                // Local numbers missing from the server's list are removed, and
                                // server numbers that are not stored locally are not added.
                                // Example: local [A, B] and server [B, C] remove A only.
                                List<String> myPhoneNumbers = am.getAccountInfo().getPhoneNumber();
                                List<String> toDeletes = new ArrayList<>(myPhoneNumbers);
                                toDeletes.removeAll(myProfileResponse.getPhoneNumbers());

                                if (!toDeletes.isEmpty()) {
                                    for (String toDelete : toDeletes) {
                                        am.removePhoneNumber(toDelete);
                                    }
                                }
                            }
                        }
                    }
                }

                break;
            case accountDisabledMessageId:
                showDialog(1005);
                break;
        }

    }

    public PagerFragmentAdapter getBaseFragmentAdapter() {
        return pagerAdapter;
    }

    /**
     * This callback may arrive off the UI thread, so the work is posted there. The current online
     * list is handed to every adapter fragment that implements OnLastSeenUpdatedListener, and
     * other tabs are skipped.
     */
    @Override
    public void onLastSeenUpdated() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (lastSeenManager != null && pagerAdapter != null) {
                    List<String> onlineList = lastSeenManager.getOnlineList();
                    for (int i = 0; i < pagerAdapter.getCount(); i++) {
                        Class<?> iOnLastSeenUpdatedListener = OnLastSeenUpdatedListener.class;
                        Fragment fragment = pagerAdapter.getFrag(i);
                        if (iOnLastSeenUpdatedListener.isAssignableFrom(fragment.getClass())) {
                            ((OnLastSeenUpdatedListener) fragment).onLastSeenUpdated(onlineList);
                        }
                    }
                }
            }
        });
    }

    public void showGameDialog() {
        // Shown under GameDialogFragment.TAG, the tag that dismissGameDialog uses to find it
        // again.
        GameDialogFragment fragment = GameDialogFragment.newInstance(MainApplication.getInstance().getConfig().username, "");
        fragment.show(getSupportFragmentManager(), GameDialogFragment.TAG);
    }

    public void dismissGameDialog() {
        // Looks the dialog up by tag and dismisses it only if it is really a GameDialogFragment.
        // The instanceof test is false for null, so a missing fragment is ignored.
        Fragment existFragment = getSupportFragmentManager().findFragmentByTag(GameDialogFragment.TAG);
        if (existFragment != null && existFragment instanceof GameDialogFragment) {
            GameDialogFragment dialog = (GameDialogFragment) existFragment;
            dialog.dismiss();
        }
    }

    public void showNetworkDisconnectedToast(){
        ToastUtils.getInstance().makeText(R.string.toast_network_unavailable).show();
    }

    /** The earn-credit count of the menu item, with the item shown only when there is credit to earn. */
    public void refreshEarnCreditCount(android.widget.TextView creditCount, android.view.MenuItem inviteBtn) {
        com.dalmemex.provider.util.WalletUtils.refreshEarnCreditCount(this, creditCount, inviteBtn);
    }

    public int getEarnCreditCount() {
        // The count comes from WalletUtils for this context, and this activity keeps no copy of
        // it.
        return com.dalmemex.provider.util.WalletUtils.getCanEarnMoney(this);
    }

    /**
     * Exposed so a tab can fill the drawer and change its lock mode, which onCreate starts as
     * locked closed.
     */
    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * All drawer helpers act on the START-edge drawer only.
     */
    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /** Empties the drawer for the tab that fills it next. */
    public void clearMenu() {
        ((android.widget.FrameLayout) findViewById(R.id.left_drawer)).removeAllViews();
    }

    /**
     * Only one listener is held, so each call replaces the previous tab's listener. Passing null
     * returns the home button to the default menu handling.
     */
    public void setOnHomeClick(OnHomeBtnClickListener onHomeClick) {
        this.onHomeClick = onHomeClick;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The toolbar's home item goes to the registered tab listener and is consumed. Every other
        // item, or home with no listener, falls through to the superclass.
        if (item.getItemId() == android.R.id.home && onHomeClick != null) {
            onHomeClick.onHomeButtonClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
