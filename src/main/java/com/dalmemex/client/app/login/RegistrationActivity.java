/*
 * Runs a registration flow as a pager of five fragment pages: entry, phone number input, SMS code
 * check, profile update and contact import. Which page opens first depends on the "action" intent
 * extra and on any pending phone number saved in preferences. Fragments move between pages through
 * gotoPage and end the flow through finishRegistration. The adapter hands each page its argument
 * bundle when that page is selected. On resume, at most once an hour across all instances, a
 * version query runs; a forced update shows a dialog that cannot be cancelled and ends with this
 * screen closing. A looping background video fills the top surface, sized to keep its aspect
 * ratio.
 */
package com.dalmemex.client.app.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.RequestPermissionActivity;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.widget.view.NonSwipeableViewPager;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.QueryLatestVersionRequest;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.GooglePlayUtil;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.NavigationUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * gotoPage, getAction and finishRegistration implement Wrapper, which the page fragments call;
 * handleMessage implements MyHandler.Callback for messages sent through handler.
 */
public class RegistrationActivity extends RequestPermissionActivity implements ViewPager.OnPageChangeListener,
        View.OnTouchListener, MyHandler.Callback, Wrapper {

    /**
     * Read from the "action" extra. Missing extras or a missing key mean ACTION_FIRST_TIME, and
     * any value other than these four makes onCreate throw.
     */
    public static final int ACTION_FIRST_TIME = 0;
    public static final int ACTION_UPDATE_PROFILE = 1;
    public static final int ACTION_ADD_PHONE_NUMBER_ONLY = 2;
    public static final int ACTION_SET_COUNTRY_CODE = 3;

    /**
     * These indexes are also the keys in the adapter's map. getCount is the map size, so the keys
     * must run from 0 without gaps for the pager to reach every page.
     */
    public static final int ENTRY_PAGE = 0;
    public static final int PHONE_NUMBER_INPUT_PAGE = 1;
    public static final int SMS_CODE_VERIFY_PAGE = 2;
    public static final int PROFILE_UPDATE_PAGE = 3;
    public static final int CONTACT_IMPORT_PAGE = 4;

    private final String logTag = getClass().getSimpleName();
    /**
     * Delivers the delayed keyboard message and the version query reply to handleMessage, and also
     * runs the delayed onPageSelected call posted in onCreate.
     */
    private MyHandler handler = new MyHandler(this);

    private SurfaceView surfaceView;

    private RegistrationPagerAdapter pagerAdapter;
    private NonSwipeableViewPager viewPager;

    /**
     * checkUpdateMsgId is handed to QueryLatestVersionRequest so its reply arrives with that
     * "what". permissionFailedResultCode is the action passed to checkPermission and compared
     * again in both permission callbacks.
     */
    private final int keyboardMsgId = 100;
    private final int checkUpdateMsgId = 10000;
    private final int permissionFailedResultCode = 1008;

    private int action;

    // Version update check members
    private AsyncRequest.Payload versionCheckPayload = new AsyncRequest.Payload();
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms.
     */
    private final long updateCheckIntervalMs = 60 * 60 * 1000;
    /**
     * Static, so the throttle holds across new instances within the process; the starting value 0
     * makes the first check due at once.
     */
    static long lastUpdateCheckTime = 0;

    public static void startRegistration(Context context) {
        Intent registrationIntent = new Intent(context, RegistrationActivity.class);
        // NEW_TASK lets a context that is not an activity start this screen.
        registrationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(registrationIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration);

        // Initialise the ViewPager and set an adapter
        viewPager = (NonSwipeableViewPager) findViewById(R.id.pager);
        pagerAdapter = new RegistrationPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addPage(ENTRY_PAGE, new EntryFragment());
        pagerAdapter.addPage(PHONE_NUMBER_INPUT_PAGE, new PhoneNumberInputFragment());
        pagerAdapter.addPage(SMS_CODE_VERIFY_PAGE, new SmsCodeVerifyFragment());
        pagerAdapter.addPage(PROFILE_UPDATE_PAGE, new ProfileUpdateFragment());
        pagerAdapter.addPage(CONTACT_IMPORT_PAGE, new ContactImportFragment());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        initSurface();

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String defaultCountry = defaultPrefs.getString("default_country", null);
        // Runs only once per install: both keys are stored afterwards. With no operator code the
        // country falls back to "US" with calling code "1".
        if (TextUtils.isEmpty(defaultCountry)) {
            String iso, cc;
            String opCode = MyPhoneUtils.getOpCode(this);
            if (TextUtils.isEmpty(opCode)) {
                iso = "US";
                cc = "1";
            } else {
                iso = CountryUtils.getIsoByOPCode(opCode);
                cc = CountryUtils.getCccByOPCode(opCode);
            }

            Log.d(logTag, "iso: " + iso + "\n" + "cc: " + cc);
            defaultPrefs.edit()
                    .putString("default_country", iso)
                    .putString("default_ccc", cc)
                    .apply();
        }

        // The action indicating what should be done in this screen.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            action = ACTION_FIRST_TIME;
        } else {
            action = extras.getInt("action", ACTION_FIRST_TIME);
        }

        Bundle pageArgument = null;
        int targetPage = ENTRY_PAGE;
        switch (action) {
            case ACTION_FIRST_TIME:
                String pendingCountryCode = defaultPrefs.getString("pending_country_code", null);
                String pendingNumber = defaultPrefs.getString("pending_national_number", null);
                // A number entered in an earlier session resumes at SMS verification, but only
                // when both the country code and the national number are non-empty; otherwise the
                // entry page opens.
                if (!TextUtils.isEmpty(pendingCountryCode) && !TextUtils.isEmpty(pendingNumber)) {
                    targetPage = SMS_CODE_VERIFY_PAGE;
                    pageArgument = SmsCodeVerifyFragment.createBundle(
                            pendingCountryCode, pendingNumber, 0);
                }
                break;
            case ACTION_UPDATE_PROFILE:
            // Both actions open the profile page prefilled with the current account's display
            // name, image URL and status message.
            case ACTION_SET_COUNTRY_CODE:
                targetPage = PROFILE_UPDATE_PAGE;
                AccountInfo accountInfo = AccountManager.getInstance().getAccountInfo();
                pageArgument = ProfileUpdateFragment.createBundle(
                        accountInfo.getDisplayName(), accountInfo.getProfileImageUrl(),
                        accountInfo.getStatusMessage());
                break;
            case ACTION_ADD_PHONE_NUMBER_ONLY:
                targetPage = PHONE_NUMBER_INPUT_PAGE;
                pageArgument = PhoneNumberInputFragment.createBundle(null, null);
                break;
            default:
                throw new IllegalArgumentException("Action not handled: " + action);
        }

        // gotoPage stores the argument before moving the pager. When the target is ENTRY_PAGE,
        // setCurrentItem(0) leaves the current item unchanged and raises no page change. The call
        // posted 100 ms later delivers the selection in every case, after the fragments have had
        // time to attach.
        gotoPage(targetPage, pageArgument);

        final int pageIndex = targetPage;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onPageSelected(pageIndex);
            }
        }, 100);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The version check is throttled inside checkForceUpdate. The keyboard is shown again only
        // if the current page has an EditText focused.
        checkForceUpdate();
        toggleKeyboardForPage(viewPager.getCurrentItem());
    }

    @Override
    protected void onPause() {
        super.onPause();

        hideKeyboard();
    }

    @Override
    public void onBackPressed() {
        // Back is handed entirely to the current page's fragment. super is never called, so the
        // screen closes on back only if the fragment does it.
        BaseRegFragment fragment = (BaseRegFragment) pagerAdapter.getFragmentAt(viewPager.getCurrentItem());
        if (fragment != null) {
            fragment.handleBackPressed();
        }
    }

    // Handle pager event for swiping
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        // Wrapped in runOnUiThread so that the adapter and the keyboard are only touched on the UI
        // thread, whichever thread calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.notifyPageSelected(position);
                toggleKeyboardForPage(position);
            }
        });
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // Handle touch events
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true only for the pager view, which consumes its touch events; events for every
        // other view pass on.
        boolean consumed = false;

        switch (v.getId()) {
            case R.id.pager:
                consumed = true;
                break;
            default:
                break;
        }

        return consumed;
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int action) {
        // PERMISSION_REQUEST_STORAGE comes only from the update dialog. Granted and failed both
        // finish the activity when the action code matches.
        switch (requestCode) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE:
                if (action == permissionFailedResultCode) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int action) {
        switch (requestCode) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE:
                if (action == permissionFailedResultCode) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getAction() {
        return action;
    }

    @Override
    public void gotoPage(int pageIndex, Bundle bundle) {
        // The keyboard is hidden even when the index is out of range; an invalid index is then
        // silently ignored.
        hideKeyboard();
        if (pageIndex < 0 || pageIndex >= pagerAdapter.getCount()) {
            return;
        }

        Log.d(logTag, "gotoPage() pos=" + pageIndex + " " + bundle);
        // Stored before the move so that notifyPageSelected finds the bundle when the selection
        // event fires.
        pagerAdapter.setPageArguments(pageIndex, bundle);
        viewPager.setCurrentItem(pageIndex);
    }

    @Override
    public void finishRegistration() {
        hideKeyboard();
        // ACTION_FIRST_TIME has no break, so after saving the acceptance flag and clearing the
        // pending user ID it falls through to the default branch. ACTION_UPDATE_PROFILE also ends
        // in the default branch. The last two actions return to the "me" tab without calling
        // finish here.
        switch (action) {
            case ACTION_FIRST_TIME:
                // Update the first time register flag to true
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit().putBoolean("t_and_c_accepted", true).apply();

                MainApplication app = MainApplication.getInstance();
                app.getProfileManager().clearPendingUserID();
            default:
                if (MainApplication.getInstance().getConfig()
                        .getBooleanPrefs("com.dalmemex.onboarding.show", false)) {
                    NavigationUtils.startOnboardingPage(this);
                    finish();
                } else {
                    NavigationUtils.finishAllNStartTabFragmentActivityWPageNum(this,
                            NavigationUtils.MainNavigation.friends);
                    finish();
                }
                break;
            case ACTION_ADD_PHONE_NUMBER_ONLY:
            case ACTION_SET_COUNTRY_CODE:
                NavigationUtils.backToTabFragmentActivityWPageNum(this,
                        NavigationUtils.MainNavigation.me);
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // mIsRunning comes from the base activity. Messages that arrive while it is false,
        // including a version reply, are dropped.
        if (!mIsRunning)
            return;

        switch (msg.what) {
            case keyboardMsgId:
                toggleInputMethod();
                break;

            case checkUpdateMsgId:
                handleUpdateResult();
                break;
            default:
                break;
        }
    }

    private void initSurface() {
        // The surface is optional in the layout; without it no video is set up.
        surfaceView = (SurfaceView) findViewById(R.id.surface);
        if (surfaceView != null) {
            VideoPlaybackSurfaceHolderCallback playbackCallback =
                    new VideoPlaybackSurfaceHolderCallback(this, R.raw.master_android_ver3);
            playbackCallback.setCallback(new VideoPlaybackSurfaceHolderCallback.Callback() {

                @Override
                public void onSizeChanged(int videoWidth, int videoHeight,
                        int surfaceWidth, int surfaceHeight) {
                    Log.d(logTag, "onSizeChanged() "
                            + "Video=" + videoWidth + "x" + videoHeight
                            + " Surface=" + surfaceWidth + "x" + surfaceHeight);

                    if (surfaceView != null) {
                        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
                        lp.width = surfaceWidth;
                        // Height follows the video's aspect ratio at full surface width. For
                        // example, a 1280x720 video on a surface 1080 wide gives 720 / 1280 * 1080
                        // = 607.5, cast to 607.
                        lp.height = (int) (videoHeight / (float) videoWidth * surfaceWidth);
                        surfaceView.setLayoutParams(lp);
                    }
                }
            });

            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(playbackCallback);
        }
    }

    private void toggleKeyboardForPage(int position) {
        // Shows the keyboard only when the focused view inside the page's fragment is an EditText.
        // It returns early if the fragment or its view does not exist yet.
        Fragment fragment = pagerAdapter.getFragmentAt(position);

        if (fragment == null)
            return;
        View view = fragment.getView();
        if (view == null)
            return;

        View focused = view.findFocus();
        if (focused == null || !(focused instanceof EditText)) {
            return;
        }
        scheduleKeyboardShow();
    }

    /**
     * All fragments are created once in onCreate and held in fragments, and getItem returns those
     * same instances. pageArguments holds the latest bundle given to each page through gotoPage.
     */
    class RegistrationPagerAdapter extends FragmentStatePagerAdapter {

        private Map<Integer, Fragment> fragments = new HashMap<>();
        private Map<Integer, Bundle> pageArguments = new HashMap<>();

        public RegistrationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void setPageArguments(int position, Bundle argument) {
            if (pageArguments.containsKey(position)) {
                pageArguments.remove(position);
            }
            // A null argument can be stored; notifyPageSelected replaces it with an empty Bundle.
            pageArguments.put(position, argument);
        }

        public void notifyPageSelected(int position) {
            Fragment fragment = getFragmentAt(position);
            // Only a visible fragment is notified, so a page whose view is not yet attached misses
            // the event. A fragment that is not a BaseRegFragment is skipped by the caught
            // ClassCastException.
            if (fragment != null && fragment.isVisible()) {
                Bundle argument = pageArguments.get(position);
                if (argument == null) {
                    argument = new Bundle();
                }

                // Notify the fragment for a page selection
                try {
                    ((BaseRegFragment) fragment).handlePageSelected(argument);
                } catch (ClassCastException ignore) {
                }
            }
        }

        public void addPage(int position, Fragment fragment) {
            fragments.put(position, fragment);
        }

        public Fragment getFragmentAt(int position) {
            return fragments.get(position);
        }
    }

    private void scheduleKeyboardShow() {
        // Keeps at most one pending show. Repeated calls within 100 ms restart the delay.
        handler.removeMessages(keyboardMsgId);
        handler.sendEmptyMessageDelayed(keyboardMsgId, 100);
    }

    private void hideKeyboard() {
        // Cancels any pending show first, so a toggle queued earlier cannot reopen the keyboard
        // after it is hidden.
        handler.removeMessages(keyboardMsgId);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        // A focused EditText attached to a window is hidden through its token. Otherwise the
        // window's soft input mode is set to always hidden.
        if (focusedView != null && focusedView.getWindowToken() != null && EditText.class
                .isAssignableFrom(focusedView.getClass())) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    private void toggleInputMethod() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so this shows the keyboard only while it is
        // hidden. That is why showing goes through the single queued message.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    // Method to check version update.

    private boolean isUpdateCheckDue() {
        Log.d(logTag, "isNextCheckUpdate at :", DateFormat.format("yyyy-MM-dd hh:mm:ss", lastUpdateCheckTime));

        long currentTime = System.currentTimeMillis();
        // Due more than an hour after the last check, or when the clock reads more than an hour
        // before it. With last = 10,000,000: now = 13,600,001 is due, now = 6,399,999 is due, and
        // anything in between is not.
        return currentTime > lastUpdateCheckTime + updateCheckIntervalMs ||
                currentTime < lastUpdateCheckTime - updateCheckIntervalMs;
    }

    private void checkForceUpdate() {
        if (isUpdateCheckDue()) {
            Log.d(logTag, "running check force update...");
            // The payload belongs to this instance, so the reply is sent to this instance's
            // handler and read by handleUpdateResult.
            versionCheckPayload.handler = handler;
            QueryLatestVersionRequest.start(this, versionCheckPayload, checkUpdateMsgId);
            // The time is recorded when the request is sent, not when the reply arrives, so a
            // query without a result still waits the full hour.
            lastUpdateCheckTime = System.currentTimeMillis();
        }
    }

    private void handleUpdateResult() {
        AsyncRequest.Payload data = versionCheckPayload;
        // A null bundle means no result is stored. reset runs after the result code and bundle are
        // copied into locals, which leaves the payload empty for the next request.
        if (data.bundle != null) {
            int resultCode = data.resultCode;
            final Bundle bundle = data.bundle;
            Log.i(logTag, "MSG_ID_CHECK_FORCE_UPDATE result code = " + data.resultCode);
            Log.d(logTag, " MSG_ID_CHECK_FORCE_UPDATE bundle = " + bundle);
            data.reset();
            // Only result code 200 with "force_update" true shows a dialog; every other reply is
            // dropped without notice.
            if (200 == resultCode) {
                boolean forceUpdateEnable = bundle.getBoolean("force_update");
                if (forceUpdateEnable) {
                    String url = bundle.getString("url");
                    final long sizeBytes = bundle.getLong("size");
                    // When Play Services are available, the store URL replaces the server's URL,
                    // but the size still comes from the server's reply.
                    if (GooglePlayUtil.checkPlayServices(this)) {
                        bundle.putString("url", GooglePlayUtil.getGooglePlayUrl());
                        url = GooglePlayUtil.getGooglePlayUrl();
                    }

                    final String finalUrl = url;
                    Log.d(logTag, "URL=", url, ", size=", sizeBytes);
                    DialogHelper.getAlertBuilder(this)
                            .setTitle(R.string.splashActivity_Dialog_Update_Available_title_onetime)
                            .setMessage(R.string.update_notification_title_onetime)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Free space is checked against the server's size before any
                                    // navigation. Too little space leads to a dialog whose only
                                    // button closes the screen.
                                    if (QueryLatestVersionRequest.checkMemoryOk(sizeBytes)) {
                                        // With a null URL the dialog closes and nothing else
                                        // happens.
                                        if (finalUrl != null) {
                                            // A direct network .apk link needs the storage
                                            // permission first. Any other URL opens the store
                                            // and closes this screen.
                                            if (URLUtil.isNetworkUrl(finalUrl) && finalUrl.endsWith(".apk")) {
                                                // The screen closes from onRequestPermissionGranted
                                                // or onRequestPermissionFailed once the result
                                                // returns with permissionFailedResultCode.
                                                checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE, permissionFailedResultCode);
                                            } else {
                                                GooglePlayUtil
                                                        .intentGooglePlay(getApplicationContext(),
                                                                finalUrl);
                                                finish();
                                            }
                                        }
                                    } else {
                                        showNotEnoughSpaceDialog(sizeBytes);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining a forced update closes the screen, so registration
                                    // cannot go on without updating.
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            }
        }
    }

    private void showNotEnoughSpaceDialog(long sizeBytes) {
        DialogHelper.getAlertBuilder(this)
                .setTitle(R.string.update_dlg_not_enough_space_title)
                .setMessage(getString(R.string.update_dlg_not_enough_space, sizeBytes / 1024 / 1024))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }
}
