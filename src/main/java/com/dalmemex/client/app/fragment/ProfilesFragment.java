/*
 * Shows the signed-in user's own profile tab. It has a header with name, status and thumbnail, a
 * cover area that shows either paged canopy content or an animated gradient, and a list of linked
 * phone numbers and the Facebook id. Buttons open the chat theme, game and express strip screens.
 * onViewCreated wires the views and seeds the list from AccountManager, and onRefreshUI(true)
 * later reloads the header, add-phone button, cover and one-time privacy reminder. Delayed or
 * deferred work goes through handler as numbered messages into handleMessage: refreshing phones
 * after registration, removing a phone after a successful unlink, launching a game and hiding the
 * reminder. FacebookManager callbacks are registered from onAttach to onDetach and posted to the
 * same handler to update the list and close the progress dialog.
 */
package com.dalmemex.client.app.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.SharedConsts;
import com.dalmemex.client.app.MainActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.SearchEveryoneActivity;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.WebViewActivity;
import com.dalmemex.client.app.base.fragment.tab.BaseTabFragment;
import com.dalmemex.client.app.canopy.CanopyList;
import com.dalmemex.client.app.fragment.dialog.ChatThemeDialogBuilder;
import com.dalmemex.client.app.game.GamePlayActivity;
import com.dalmemex.client.app.game.OnGameEventListener;
import com.dalmemex.client.app.game.SessionJson;
import com.dalmemex.client.app.info.AccountInfoActivity;
import com.dalmemex.client.app.info.BlockingListActivity;
import com.dalmemex.client.app.info.SettingsActivityNew;
import com.dalmemex.client.app.info.adapter.ProfileCanopyAdapter;
import com.dalmemex.client.app.login.RegistrationActivity;
import com.dalmemex.client.app.preferences.AboutActivity;
import com.dalmemex.client.app.preferences.PrivacyPrefActivity;
import com.dalmemex.client.app.sharing.EditExpressStripActivity;
import com.dalmemex.client.controller.FacebookManager;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.controller.game.GameItem;
import com.dalmemex.client.controller.game.GameManager;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.image.ImageActivity;
import com.dalmemex.client.model.chat.ChatTheme;
import com.dalmemex.client.widget.ProfileListAdapter;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.client.widget.view.CustomViewPager.CustomAutoScrollViewPager;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.request.EdgeRequest;
import com.dalmemex.edge.request.UnlinkPhoneRequest;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.statics.StaticTracker;

/**
 * Acts as its own click listener, handler callback, game listener, Facebook callback and list
 * callback, so every one of those routes ends in a method of this class.
 */
public class ProfilesFragment extends BaseTabFragment implements
        View.OnClickListener, MyHandler.Callback,
        OnGameEventListener, FacebookManager.Callback, ProfileListAdapter.Callback {
    public static final String TAG = "ProfilesFragment";

    /**
     * Shared manager instance; this fragment registers for its results in onAttach and unregisters
     * in onDetach.
     */
    private FacebookManager facebookManager = FacebookManager.getInstance();

    private ViewGroup coverContainer;
    private ExtendedImageView iconView;
    private EmojiTextView nameView;
    private ImageView gradientImageView;
    /**
     * Set only by startGradientAnimation so stopGradientAnimation can reach the running drawable;
     * null until the cover has once had no canopy pages.
     */
    private AnimationDrawable gradientAnimation;
    private CustomAutoScrollViewPager canopyPager;
    private EmojiTextView statusView;
    private View addPhoneButton;
    private View privacyReminderView;
    private TextView privacyEditButton;
    private TextView privacyGotItButton;
    private ProfileListAdapter profileAdapter;
    /**
     * Built with this fragment as its callback; messages carry the MSG_ codes below and
     * handleMessage drops them while the fragment is detached or not visible.
     */
    private MyHandler handler = new MyHandler(this);
    private ProgressDialog progressDialog;

    /**
     * Message codes for handler; each case in handleMessage matches one of these what values.
     */
    private final int MSG_REFRESH_PHONES = 1;
    private final int MSG_PHONE_REMOVED = 4;
    private final int MSG_START_GAME = 8;
    private final int MSG_HIDE_PRIVACY_REMINDER = 1001;

    /**
     * Request code for the add-phone registration flow; onActivityResult answers it with
     * MSG_REFRESH_PHONES whatever the result code.
     */
    private final int REQUEST_REGISTRATION = 1000;
    /**
     * Non-null once showPrivacyReminder has inflated the reminder; it serves as the guard against
     * a second inflate, which a ViewStub does not allow, and as the view hidden by
     * MSG_HIDE_PRIVACY_REMINDER.
     */
    private ViewStub privacyReminderStub;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu is not invoked and the profile menu never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profiles, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        coverContainer = (ViewGroup) view.findViewById(R.id.profile_cover_container);

        iconView = (ExtendedImageView) view.findViewById(R.id.profile_icon);
        nameView = (EmojiTextView) view.findViewById(R.id.profile_name);

        View updateButton = view.findViewById(R.id.update_btn_container);
        updateButton.setOnClickListener(this);

        gradientImageView = (ImageView) view.findViewById(R.id.gradient_image_view);
        canopyPager = (CustomAutoScrollViewPager) view.findViewById(R.id.custom_scroll_view_pager);
        statusView = (EmojiTextView) view.findViewById(R.id.profile_status);
        addPhoneButton = view.findViewById(R.id.add_new_phone_number);
        View defaultThemeButton = view.findViewById(R.id.default_chat_theme);
        View gameCenterButton = view.findViewById(R.id.dalmemex_game_center);
        addPhoneButton.setOnClickListener(this);
        iconView.setOnClickListener(this);
        defaultThemeButton.setOnClickListener(this);
        gameCenterButton.setOnClickListener(this);
        View expressStripButton = view.findViewById(R.id.btn_express_strip);
        expressStripButton.setOnClickListener(this);

        AccountManager accountManager = AccountManager.getInstance();
        AccountInfo accountInfo = accountManager.getAccountInfo();

        // Show linked phone numbers and facebook
        ProfileListAdapter adapter = new ProfileListAdapter();

        // Seeds the list from the stored account; later changes reach the same adapter through
        // setFacebookId, setPhoneNumbers and removePhoneNumber rather than a new adapter.
        adapter.setFacebookId(accountInfo.getFacebookId());
        adapter.setPhoneNumbers(accountInfo.getPhoneNumber());
        adapter.setCallback(this);
        // Kept in a field because Facebook callbacks, phone taps and handler messages all read or
        // change this one adapter.
        profileAdapter = adapter;

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.profile_list);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        ViewTreeObserver vto = view.getViewTreeObserver();
        // Waits for a layout pass, when coverContainer has a real top and height, before computing
        // the scroll offset.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View view = getView();

                if (view != null && coverContainer != null) {
                    // Removed on the first pass that has both views so the scroll happens once and
                    // later layout passes keep the user's position.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    // Scroll the content down to center the cover image
                    int yOffset = coverContainer.getTop() + coverContainer.getHeight() / 2;
                    // Example: a cover with top 40 px and height 600 px gives yOffset = 40 + 300 =
                    // 340, so the root view scrolls to y = 340.
                    view.scrollTo(0, yOffset);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Paired with unregisterCallback in onDetach so login and logout results only reach an
        // attached fragment.
        facebookManager.registerCallback(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        facebookManager.unregisterCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops canopy auto-scroll and the gradient so neither keeps running while the fragment is
        // paused.
        stopAnimations();
    }

    @Override
    public void onRefreshUI(boolean status) {
        // Only a true status reloads; false leaves the views as they are. Header and phone button
        // come first, then the cover, then the reminder, which needs getView.
        if (status) {
            refreshProfileHeader();
            updateAddPhoneVisibility();
            refreshCanopy();
            showPrivacyReminder();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Handles a tab hidden while not resumed; stopAnimations is harmless here because both
        // stop methods check for null and for running state.
        if (!isVisibleToUser && !isResumed()) {
            stopAnimations();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other tabs, hides the activity's shared search tab and sets the
        // title before inflating this tab's menu.
        menu.clear();
        getActivity().findViewById(R.id.tab_search).setVisibility(View.GONE);
        // The listener routes clicks to the tab_search case of onClick if the view is shown again.
        getActivity().findViewById(R.id.tab_search).setOnClickListener(this);
        setTitle(R.string.me_title);

        inflater.inflate(R.menu.profile_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item only starts an activity; every call still falls through to super, so
        // the return value comes from the base class.
        switch (item.getItemId()) {
            case R.id.block_list: {
                StaticTracker.trackClickEventwBasicInfo(getContext(), "Click_Block_List");
                Intent intent = new Intent(getContext(), BlockingListActivity.class);

                startActivity(intent);
                break;
            }

            case R.id.settings: {
                Intent intent = new Intent(getContext(), SettingsActivityNew.class);

                startActivity(intent);
                break;
            }

            case R.id.help: {
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                // The web view receives the help page address through the url extra.
                intent.putExtra("url", "http://www.messenger.example/faq/android");
                startActivity(intent);
                break;
            }

            case R.id.about: {
                Intent intent = new Intent(getContext(), AboutActivity.class);

                startActivity(intent);
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; ids come from this fragment's layout, the inflated privacy
        // reminder and the activity's search tab.
        switch (view.getId()) {
            case R.id.add_new_phone_number:
                startPhoneRegistration();
                break;

            case R.id.profile_icon:
                String imageUri = AccountManager.getInstance().getAccountInfo().getProfileImageUrl();
                // Without a stored profile image URL a tap on the icon does nothing.
                if (!TextUtils.isEmpty(imageUri)) {
                    Intent intent = new Intent(getContext(), ImageActivity.class);
                    intent.putExtra(ImageActivity.INTENT_EXTRA_IMAGE_PATH, imageUri);
                    startActivity(intent);
                }
                break;

            case R.id.default_chat_theme:
                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(getContext());
                // The stored theme is an enum ordinal and is range-checked: -1 (unset), a negative
                // value, or any value at or above the number of ThemeId constants falls back to
                // comic_light.
                int value = prefs.getInt("default_chat_theme", -1);
                if (value < 0 || value >= ChatTheme.ThemeId.values().length) {
                    value = ChatTheme.ThemeId.comic_light.ordinal();
                }
                ChatTheme.ThemeId defTheme = ChatTheme.ThemeId.values()[value];

                // The colour goes through the same range check but defaults to WHITE. Both prefs
                // hold ordinals, so reordering either enum changes what saved values mean.
                value = prefs.getInt("default_chat_bg_color", -1);
                ChatTheme.ThemeColor defColor = ChatTheme.ThemeColor.WHITE;
                if (value >= 0 && value < ChatTheme.ThemeColor.values().length) {
                    defColor = ChatTheme.ThemeColor.values()[value];
                }

                ChatThemeDialogBuilder builder = new ChatThemeDialogBuilder(
                        getContext(), null, defTheme, defColor,
                        new ChatThemeDialogBuilder.Callback() {
                            @Override
                            public void onSave(ChatTheme.ThemeId theme, ChatTheme.ThemeColor color) {
                                // Saves both ordinals under the same keys read above, so the
                                // dialog opens with this choice next time.
                                PreferenceManager.getDefaultSharedPreferences(getContext())
                                        .edit()
                                        .putInt("default_chat_theme", theme.ordinal())
                                        .putInt("default_chat_bg_color", color.ordinal())
                                        .apply();
                                StaticTracker.trackChangeThemeEvent(getContext(), "Settings_Change_Default_Theme", theme, color);
                            }

                            @Override
                            public void onDiscard() {

                            }
                        },
                        ChatThemeDialogBuilder.ACTION_FROM_PROFILE
                );
                builder.create().show();
                break;

            case R.id.update_btn_container:
                Intent intent = new Intent(getContext(), AccountInfoActivity.class);
                startActivity(intent);
                break;

            case R.id.privacy_reminder_edit_setting:
                StaticTracker.trackEventWithBasicInfo(getContext(), "Click_Edit_PublicProfile_Me");
                // Started as a stack, so settings sits beneath the privacy screen and going back
                // from privacy lands on settings.
                Intent[] startActivities = new Intent[] {
                        new Intent(getContext(), SettingsActivityNew.class),
                        new Intent(getContext(), PrivacyPrefActivity.class)
                };
                getActivity().startActivities(startActivities);

                //to make sure the alert never show up again
                MainApplication.getInstance().getConfig().putBooleanPrefs("privacy_reminder_pressed", true);
                // After 200 ms handleMessage hides the stub, unless the fragment is detached or
                // not visible by then, in which case the message is dropped.
                handler.sendEmptyMessageDelayed(MSG_HIDE_PRIVACY_REMINDER, 200);
                break;

            case R.id.privacy_reminder_got_it:
                StaticTracker.trackEventWithBasicInfo(getContext(), "Click_Ok_PublicProfile_Me");
                // Acts only once the reminder has been inflated; before that, neither the pref nor
                // the view is touched.
                if (privacyReminderStub != null) {
                    //to make sure the alert never show up again
                    MainApplication.getInstance().getConfig().putBooleanPrefs("privacy_reminder_pressed", true);
                    // The collapse animation runs first, and the delayed message then sets the
                    // stub to GONE.
                    ViewUtils.collapseViewAnimation(privacyReminderView, 150, 0);
                    handler.sendEmptyMessageDelayed(MSG_HIDE_PRIVACY_REMINDER, 200);
                }
                break;

            case R.id.tab_search:
                Intent friendsActivityIntent = new Intent(getContext(), SearchEveryoneActivity.class);
                // The action string passed here is what the search activity receives as the intent
                // action.
                friendsActivityIntent.setAction("friends fragment");
                startActivity(friendsActivityIntent);
                break;

            case R.id.dalmemex_game_center:
                // Casts to TabFragmentActivity, which owns the game dialog; onGameItemClick later
                // dismisses that same dialog.
                TabFragmentActivity activity = (TabFragmentActivity) getActivity();
                activity.showGameDialog();
                break;

            case R.id.btn_express_strip:
                // The photo request code and the view id come back in onRequestPermissionGranted,
                // which opens the strip editor only for this pair.
                checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO, view.getId());
                break;
        }
    }

    /**
     * Reads AccountInfo on every refresh rather than caching it, so edits made in
     * AccountInfoActivity appear on the next onRefreshUI(true).
     */
    private void refreshProfileHeader() {
        AccountManager accountManager = AccountManager.getInstance();
        AccountInfo accountInfo = accountManager.getAccountInfo();

        nameView.setText(accountInfo.getDisplayName());
        statusView.setText(accountInfo.getStatusMessage());

        iconView.load(accountInfo.getThumbnailUrl());
    }

    private void updateAddPhoneVisibility() {
        AccountManager accountManager = AccountManager.getInstance();
        AccountInfo accountInfo = accountManager.getAccountInfo();

        // Shown only when no phone number is linked; a list of one or more numbers hides it.
        addPhoneButton.setVisibility(
                accountInfo.getPhoneNumber().size() == 0 ? View.VISIBLE : View.GONE
        );
    }

    /**
     * Inflates the reminder at most once, only while the privacy_reminder_pressed pref is false
     * and a view exists. After either reminder button sets that pref, later refreshes skip it.
     */
    private void showPrivacyReminder() {
        boolean isReminderShown = MainApplication.getInstance().getConfig()
                .getBooleanPrefs("privacy_reminder_pressed", false);
        if (!isReminderShown && privacyReminderStub == null && getView() != null) {
            privacyReminderStub = (ViewStub) getView().findViewById(R.id.privacy_reminder);
            privacyReminderView = privacyReminderStub.inflate();
            privacyEditButton = (TextView) privacyReminderView.findViewById(R.id.privacy_reminder_edit_setting);
            privacyGotItButton = (TextView) privacyReminderView.findViewById(R.id.privacy_reminder_got_it);
            privacyEditButton.setOnClickListener(this);
            privacyGotItButton.setOnClickListener(this);
        }
    }

    private void startPhoneRegistration() {
        // With an existing profile, registration opens for a result (adding a phone number only)
        // that refreshes phones. With none, registration replaces this activity.
        int numOfProfile = AccountManager.getInstance().getNumberOfProfile();
        if (numOfProfile > 0) {
            Intent intent = new Intent(getContext(), RegistrationActivity.class);
            intent.putExtra("action", RegistrationActivity.ACTION_ADD_PHONE_NUMBER_ONLY);
            startActivityForResult(intent, REQUEST_REGISTRATION);
        } else {
            startActivity(new Intent(getContext(), RegistrationActivity.class));
            // Finishing here removes the hosting activity, so no result comes back in this branch.
            getActivity().finish();
        }
    }

    /**
     * Loads a fresh CanopyList on every refresh, and its size picks the cover: zero shows the
     * animated gradient, any other size shows the pager.
     */
    private void refreshCanopy() {
        CanopyList canopyList = new CanopyList();
        canopyList.load();

        if (canopyList.size() == 0) {
            startGradientAnimation();
            gradientImageView.setVisibility(View.VISIBLE);
            canopyPager.setVisibility(View.GONE);
        } else {
            showCanopy(canopyList);
            canopyPager.setVisibility(View.VISIBLE);
            gradientImageView.setVisibility(View.GONE);
        }
    }

    private void stopAnimations() {
        stopCanopyScroll();
        stopGradientAnimation();
    }

    /**
     * The interval and slower scroll apply only with two or more pages. With exactly one page the
     * adapter gets autoScroll false, and startAutoScroll is still called.
     */
    private void showCanopy(CanopyList canopyList) {
        CustomAutoScrollViewPager pager = canopyPager;
        boolean autoScroll = false;

        if (canopyList.size() > 1) {
            // Pages advance every DEFAULT_CANOPY_VIEWER_DURATION while auto-scroll runs.
            pager.setInterval(SharedConsts.DEFAULT_CANOPY_VIEWER_DURATION);

            // Set scroll duration longer
            double factor = 3.0;
            pager.setAutoScrollDurationFactor(factor);

            autoScroll = true;
        }

        ProfileCanopyAdapter adapter = new ProfileCanopyAdapter(getContext(),
                canopyList, autoScroll);
        pager.setAdapter(adapter);
        pager.startAutoScroll();
    }

    private void stopCanopyScroll() {
        CustomAutoScrollViewPager pager = this.canopyPager;

        // A GONE pager, as when the cover shows the gradient, is left alone.
        if (pager != null && pager.getVisibility() == View.VISIBLE) {
            pager.stopAutoScroll();
        }
    }

    private void startGradientAnimation() {
        // Relies on the gradient view's background being an AnimationDrawable; frames fade in and
        // out over the same DEFAULT_GRADIENT_TRANSITION_SPEED duration.
        AnimationDrawable animation = (AnimationDrawable) gradientImageView.getBackground();
        int duration = SharedConsts.DEFAULT_GRADIENT_TRANSITION_SPEED;
        animation.setEnterFadeDuration(duration);
        animation.setExitFadeDuration(duration);
        animation.start();

        // Stored so stopGradientAnimation can stop this drawable from onPause or when the tab is
        // hidden.
        gradientAnimation = animation;
    }

    private void stopGradientAnimation() {
        AnimationDrawable animation = gradientAnimation;

        // Null before the first start; the isRunning check makes repeated stops no-ops.
        if (animation != null && animation.isRunning()) {
            animation.stop();
        }
    }

    @Override
    public void onFacebookLoginResult(final boolean success,
                                      final String facebookId,
                                      final String token) {
        Log.d(TAG, "onFacebookLoginResult() id=" + facebookId + " token=" + token);

        if (handler != null) {
            // The update is posted to handler rather than done inline; the progress dialog closes
            // whether login succeeded or not, and only success stores the new id.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();

                    if (success) {
                        profileAdapter.setFacebookId(facebookId);
                    }
                }
            });
        }
    }

    @Override
    public void onFacebookLogoutResult(final boolean success, final String facebookId) {
        Log.d(TAG, "onFacebookLogoutResult() id=" + facebookId);

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();

                    if (success) {
                        // A null id sends the next tap on the Facebook row into the link branch of
                        // onFacebookItemClick, since TextUtils.isEmpty is true for null.
                        profileAdapter.setFacebookId(null);
                    }
                }
            });
        }
    }

    @Override
    public void onFacebookItemClick(View view, int position, final String facebookId) {
        // An empty id means nothing is linked, so the tap offers linking; otherwise it offers
        // unlinking.
        if (TextUtils.isEmpty(facebookId)) {
            DialogHelper.getAlertBuilder(getContext())
                    .setTitle(R.string.link_facebook)
                    .setMessage(R.string.link_facebook_message)
                    .setPositiveButton(R.string.link, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (facebookManager != null) {
                                showProgressDialog(getString(R.string.dlg_link_with_facebook));
                                facebookManager.login(ProfilesFragment.this);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        } else {
            // Unlinking is offered only while at least one phone number is in the list; with none
            // the tap does nothing.
            if (profileAdapter.getPhoneNumbers().size() > 0) {
                DialogHelper.getAlertBuilder(getContext())
                        .setTitle(R.string.unlink_facebook)
                        .setMessage(R.string.unlink_facebook_message)
                        .setPositiveButton(R.string.unlink, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (facebookManager != null) {
                                    showProgressDialog(getString(R.string.dlg_unline_with_facebook));
                                    facebookManager.logout();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            }
        }
    }

    @Override
    public void onPhoneNumberItemClick(View view, int position,
                                       final String phoneNumber) {
        // Example: outside the staging stage, one phone and no Facebook id gives no dialog, while
        // two phones, or one phone plus a Facebook id, opens it.
        String facebookId = profileAdapter.getFacebookId();

        // Removal is offered only while another phone, a linked Facebook id, or the STAGE_STAGING
        // stage exists. Otherwise the tap does nothing.
        if (profileAdapter.getPhoneNumbers().size() > 1 || !TextUtils.isEmpty(facebookId)
                || ChatServer.STAGE == ChatServer.STAGE_STAGING) {
            DialogHelper.getAlertBuilder(getContext())
                    .setTitle(R.string.remove_phone_number)
                    .setMessage(R.string.remove_phone_number_message)
                    .setPositiveButton(R.string.remove,
                            new PhoneUnlinkListener(phoneNumber))
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }
    }

    /**
     * Holds the number chosen in the dialog so the unlink request and its result message both
     * refer to it.
     */
    class PhoneUnlinkListener implements DialogInterface.OnClickListener {

        private String phoneNumber;

        public PhoneUnlinkListener(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only sends the request; the list changes later, when the receiver reports success.
            UnlinkPhoneRequest unlinkPhoneRequest = new UnlinkPhoneRequest(unlinkReceiver, phoneNumber);
            unlinkPhoneRequest.sendRequest();
        }

        private EdgeRequest.Receiver unlinkReceiver = new EdgeRequest.Receiver() {
            @Override
            public void onReceiveResult(Bundle data) {
                // Only a result bundle with is_scs true posts MSG_PHONE_REMOVED carrying the
                // number as obj; a null bundle or a false flag leaves the list unchanged.
                if (data != null && data.getBoolean("is_scs")) {
                    Message.obtain(handler, MSG_PHONE_REMOVED, phoneNumber).sendToTarget();
                }
            }
        };
    }

    @Override
    public void onGameJson(String json) {
        // A string that parses to no session is ignored; every state value, listed or not, ends in
        // the same debug log.
        SessionJson session = GsonHelper.fromJson(json, SessionJson.class);

        if (session != null) {
            String state = session.state;

            switch (state) {
                case "wait":
                case "closed":
                case "running":
                case "over":
                default:
                    Log.d(TAG, "onGameJson() default");
                    break;
            }
        }
    }

    @Override
    public void onGameItemClick(GameItem item, String yoId, boolean restartIfOver) {
        TabFragmentActivity activity = (TabFragmentActivity) getActivity();
        activity.dismissGameDialog();

        // Drops any pending launch, so taps within 200 ms of each other start only the last game.
        handler.removeMessages(MSG_START_GAME);

        Bundle data = new Bundle();

        data.putString("gid", item.gid);
        data.putString("url", item.url);
        data.putBoolean("restart_if_over", restartIfOver);
        // Orientation travels as its enum ordinal and is read back as an int in handleMessage.
        data.putInt("orientation", item.orientation.ordinal());
        data.putString("name", item.name);

        Message msg = Message.obtain(handler, MSG_START_GAME);
        msg.setData(data);
        // The launch itself runs in handleMessage after 200 ms, once the game dialog has been
        // asked to dismiss.
        handler.sendMessageDelayed(msg, 200);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Facebook request codes go to the manager, which owns that login flow; this fragment then
        // gets its results through the registered callback.
        if (facebookManager.isFacebookRequestCode(requestCode)) {
            facebookManager.onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            // Refreshes phones for any result code, including a cancelled one, because the list is
            // re-read from AccountManager rather than taken from the result.
            case REQUEST_REGISTRATION:
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_REFRESH_PHONES);
                }
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages arriving while the fragment is detached or hidden are discarded, not queued. A
        // MSG_PHONE_REMOVED after leaving the tab leaves the adapter unchanged until onViewCreated
        // builds a new one.
        if (isDetached() || !isVisible()) {
            return;
        }

        // Dismiss any progress dialog
        dismissProgressDialog();

        // Each case reads only its own payload: obj for phone removal, a Bundle for game launch,
        // nothing for the others.
        switch (msg.what) {
            case MSG_REFRESH_PHONES:
                if (profileAdapter != null) {
                    AccountManager accountManager = AccountManager.getInstance();
                    AccountInfo accountInfo = accountManager.getAccountInfo();

                    // Replaces the whole list with the stored numbers rather than appending, so
                    // after registration it matches AccountManager.
                    profileAdapter.setPhoneNumbers(accountInfo.getPhoneNumber());
                }
                updateAddPhoneVisibility();
                break;

            case MSG_PHONE_REMOVED:
                if (profileAdapter != null) {
                    String phoneNumber = (String) msg.obj;
                    profileAdapter.removePhoneNumber(phoneNumber);
                }
                updateAddPhoneVisibility();
                // When STAGE equals STAGE_STAGING and the last profile was just removed, the local
                // account is deleted and the app restarts at MainActivity.
                if (ChatServer.STAGE == ChatServer.STAGE_STAGING && AccountManager.getInstance().getNumberOfProfile() == 0) {
                    AccountManager.getInstance().deleteUserAccount(getContext());
                    startActivity(new Intent(getActivity(), MainActivity.class));
                    getActivity().finish();
                }
                break;

            case MSG_START_GAME:
                // When in-chat games are unsupported the tap is tracked and an alert is shown
                // instead of launching.
                if (GameManager.isInChatRoomGamesSupported()) {
                    Bundle data = msg.getData();
                    String gid = data.getString("gid");
                    String url = data.getString("url");
                    int orientation = data.getInt("orientation");
                    boolean restartIfOver = data.getBoolean("restart_if_over");
                    String name = data.getString("name");

                    // The same empty string is passed as the first argument here and as the yo_uid
                    // extra, and restartIfOver goes to both the session JSON and the intent.
                    String json = GameManager.getInstance().prepareSessionJson("", gid, restartIfOver);

                    Intent intent = new Intent(getContext(), GamePlayActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("json_str", json);
                    intent.putExtra("yo_uid", "");
                    intent.putExtra("orientation", orientation);
                    intent.putExtra("restart_if_over", restartIfOver);
                    startActivity(intent);

                    StaticTracker.trackGameEvent(getContext(), gid, name);
                } else {
                    StaticTracker.trackClickEventwBasicInfo(getContext(), "Game_Unsupport");

                    DialogHelper.getAlertBuilder(getContext())
                            .setTitle(R.string.games_not_supported_title)
                            .setMessage(R.string.games_not_supported_message)
                            .setPositiveButton(R.string.ok, null)
                            .create()
                            .show();
                }
                break;
            case MSG_HIDE_PRIVACY_REMINDER:
                // After inflation, setting the stub's visibility applies to the inflated reminder
                // layout.
                privacyReminderStub.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onRequestPermissionGranted(int request, int viewId) {
        switch (request) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO:
                // Acts only for the view id the express strip button sent with this request code,
                // so other grants of the photo request do not open the editor.
                if (viewId == R.id.btn_express_strip) {
                    StaticTracker.trackStartComicStrip(getContext());
                    Intent intent = new Intent(getContext(), EditExpressStripActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionFailed(int request, int viewId) {

    }

    private void showProgressDialog(String message) {
        // Replaces the field each time, so dismissProgressDialog can only reach the most recent
        // dialog.
        progressDialog = DialogHelper.getProgressDialog(getContext(), message);
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        TabFragmentActivity activity = (TabFragmentActivity) getActivity();

        // Skips dismissal once the activity is gone; an IllegalArgumentException from dismissing
        // is printed and swallowed so the message handling continues.
        if (activity != null) {
            try {
                DialogHelper.tryDismissDialog(progressDialog);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    }
}
