/*
 * Shows the profile screen for one contact, named by the "jid" extra, and lets the user block,
 * unblock, report, follow or unfollow it, clear its chat and pick a chat theme. On each resume the
 * screen reads the intent and the profile. applyProfileLayout then switches between a channel
 * layout and a plain-contact layout, and setUserProfileInfo fills in the name, status and header
 * images; for channels it also starts a follower-count request. Taps in onClick either open a
 * numbered dialog, built lazily in onCreateDialog, or send a request whose reply returns to
 * handleMessage under a matching message code. Block outcomes arrive separately through the
 * BlockingManager callbacks, which are registered only between onResume and onPause. isFollowed is
 * seeded from the profile and followerCount from the follower reply, and both change afterwards
 * only on a successful follow or unfollow reply.
 */
package com.dalmemex.client.app.info;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.SharedConsts;
import com.dalmemex.client.app.FollowersActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.RequestPermissionActivity;
import com.dalmemex.client.app.canopy.CanopyItem;
import com.dalmemex.client.app.fragment.dialog.ChatThemeDialogBuilder;
import com.dalmemex.client.app.info.adapter.ProfileCanopyAdapter;
import com.dalmemex.client.app.report.ReportUtil;
import com.dalmemex.client.controller.BlockingManager;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.emoji.view.EmojiSubscriberView;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.image.ImageActivity;
import com.dalmemex.client.model.chat.ChatRoomConfig;
import com.dalmemex.client.model.chat.ChatTheme;
import com.dalmemex.client.model.chat.ThemeBuilder;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.client.widget.view.CustomViewPager.CustomAutoScrollViewPager;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.request.BlockingRequest;
import com.dalmemex.edge.request.FollowersRequest;
import com.dalmemex.edge.request.GetUsersProfileRequest;
import com.dalmemex.edge.request.ReportsRequest;
import com.dalmemex.edge.request.contact.AddMayKnowListRequest;
import com.dalmemex.edge.response.FollowersResponse;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.MediaContract;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.TooltipHelper;
import com.dalmemex.util.statics.StaticTracker;
import com.google.gson.reflect.TypeToken;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for every tappable view wired in onCreate. It is also the
 * MyHandler callback for the follower, follow, unfollow and report replies, and the
 * BlockingManager callback for block and unblock outcomes.
 */
public class ContactInfoActivity extends RequestPermissionActivity implements View.OnClickListener, MyHandler.Callback, BlockingManager.Callback {

    private final String logTag = ContactInfoActivity.class.getSimpleName();

    /**
     * An intent with this action hides the change-theme row.
     */
    public static final String ACTION_GROUP_INFO = "action_group_info";

    /**
     * Substituted when the intent has no action. Only this action lets the clear-chat row be
     * shown, and then only for non-team users.
     */
    public static final String ACTION_NORMAL = "action_normal";

    /**
     * Result code set as soon as a follow request is sent, before its reply arrives.
     */
    public static final int RESULT_IS_FOLLOWED = 11;

    /**
     * Result code set as soon as a confirmed unfollow request is sent, before its reply arrives.
     */
    public static final int RESULT_IS_NOT_FOLLOWED = 10;

    /**
     * Given to every request sent from here. Replies are handled in handleMessage, keyed by the
     * message code each request was given: 45, 46, 47 or 201.
     */
    private MyHandler handler = new MyHandler(this);

    /**
     * Mirrors the profile's may-know flag. It is seeded in onResume and flipped only by a
     * successful follow (46) or unfollow (47) reply, and it decides whether the follow button
     * starts a follow or an unfollow.
     */
    private boolean isFollowed = false;

    /**
     * Read from the "type" extra, defaulting to 0. Only the value 3 selects the channel layout,
     * the badge, the linkified status and the follower-count request.
     */
    private int contactType;

    /**
     * Follower total, 0 until the follower reply (45) sets it. Follow and unfollow replies then
     * move it by one, and while it is 0 the follower row shows a toast instead of opening the
     * list.
     */
    private int followerCount = 0;

    private String userJid;

    /**
     * Copied from the profile in setUserProfileInfo and used in the block, unblock, unfollow and
     * blocked dialogs.
     */
    private String profileName;

    /**
     * Chat row id looked up from the jid on each resume; clearing the chat and theming it both key
     * on it.
     */
    private long chatId;

    /**
     * The intent action, or ACTION_NORMAL when the intent has none.
     */
    private String launchAction;

    private ProfileManager profileManager;

    private BlockingManager blockingManager;

    private ImageView gradientImageView;

    /**
     * Taken from the gradient view's background when the header falls back to the animated
     * gradient.
     */
    private AnimationDrawable gradientDrawable;

    private CustomAutoScrollViewPager canopyViewPager;

    private ExtendedImageView profileIcon;

    private EmojiSubscriberView profileNameView;

    private TextView profileStatusView;

    private TextView profileChannelView;

    private TextView subscribersCountView;

    private TextView subscribersLabelView;

    private TextView channelAboutContentView;

    private TextView blockButton;

    private RelativeLayout blockContainer;

    private RelativeLayout clearChatContainer;

    private RelativeLayout changeThemeContainer;

    private RelativeLayout reportUserContainer;

    private View channelAboutContainer;

    private View chatRoomOptionContainer;

    private View shareContainer;

    private View chatChannelButton;

    private View topLineStub;

    private TextView followChannelButton;

    /**
     * Created lazily by showChannelTooltip for an unfollowed channel and dropped in onPause, so
     * each resume builds a fresh helper.
     */
    private TooltipHelper channelTooltip;

    private LinearLayout subscribeWrapper;

    /**
     * Loaded in onResume and read by onClick, dialog 107 and setUserProfileInfo. The profile icon
     * click instead fetches its own copy.
     */
    private ProfileItem profileItem;

    /**
     * Position of the chosen radio button in the report dialog, mapped to a report type when the
     * report is sent. It stays 0 until the user changes the selection.
     */
    private int reportReasonIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_info);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.contact_info_label);

        // Views are looked up once here and kept in fields. onResume and the layout helpers only
        // change their visibility and content.
        gradientImageView = (ImageView)findViewById(R.id.gradient_image_view);
        profileIcon = (ExtendedImageView) findViewById(R.id.profile_icon);
        profileNameView = (EmojiSubscriberView) findViewById(R.id.tv_profile_name);
        profileStatusView = (TextView)findViewById(R.id.tv_profile_status);
        profileChannelView = (TextView) findViewById(R.id.tv_profile_channel);
        channelAboutContentView = (TextView) findViewById(R.id.channel_about_content);

        subscribeWrapper = (LinearLayout) findViewById(R.id.tv_subscribe_wrapper);
        subscribersCountView = (TextView) findViewById(R.id.tv_profile_number_of_subscribers);
        subscribersLabelView = (TextView) findViewById(R.id.tv_profile_subscribers);
        blockButton = (TextView)findViewById(R.id.tv_block_button);

        blockContainer = (RelativeLayout) findViewById(R.id.block_container);
        clearChatContainer = (RelativeLayout) findViewById(R.id.clear_chat_container);
        canopyViewPager = (CustomAutoScrollViewPager) findViewById(R.id.custom_scroll_view_pager);
        changeThemeContainer = (RelativeLayout) findViewById(R.id.change_conversation_theme_container);
        reportUserContainer = (RelativeLayout) findViewById(R.id.report_user_container);

        chatRoomOptionContainer = findViewById(R.id.chat_room_option_container);
        shareContainer = findViewById(R.id.share_container);
        channelAboutContainer = findViewById(R.id.channel_about_container);
        chatChannelButton = findViewById(R.id.btn_chat_channel);
        followChannelButton = (TextView) findViewById(R.id.btn_follow_channel);
        topLineStub = findViewById(R.id.stub_top_line_user);
        // The share-moment button is hidden outright and gets no click listener.
        findViewById(R.id.btn_share_moment).setVisibility(View.GONE);

        blockingManager = MainApplication.getInstance().getBlockingManager();

        // All of these views send their clicks to onClick, which dispatches on the view id.
        profileIcon.setOnClickListener(this);
        blockContainer.setOnClickListener(this);
        clearChatContainer.setOnClickListener(this);
        changeThemeContainer.setOnClickListener(this);
        reportUserContainer.setOnClickListener(this);
        subscribeWrapper.setOnClickListener(this);
        chatChannelButton.setOnClickListener(this);
        followChannelButton.setOnClickListener(this);
        shareContainer.setOnClickListener(this);

        MainApplication application = (MainApplication)getApplication();
        // The profile manager serves the profile lookups, profile queries and follow and unfollow
        // calls used across this screen.
        profileManager = application.getProfileManager();
        blockingManager = application.getBlockingManager();

        if (channelTooltip != null) {
            channelTooltip.hideTemp();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after this and reads the jid, action, type and requery flag from
        // getIntent(), so replacing the stored intent re-targets the screen.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When an intent is present, its values are read again on every resume. They replace any
        // values put back by onRestoreInstanceState, which runs earlier in the lifecycle.
        Intent intent = getIntent();
        if (intent != null) {
            userJid = intent.getStringExtra("jid");
            launchAction = TextUtils.isEmpty(intent.getAction()) ? ACTION_NORMAL : intent.getAction();
            // The chat id is looked up from the jid rather than passed in the intent.
            chatId = ChatsUtils.getId(this, userJid);

            // With requery set, a fresh profile query by jid is started. This same pass still
            // fills the screen from getProfile below.
            if (intent.getBooleanExtra("requery", false)) {
                profileManager.doUserQuery(userJid, GetUsersProfileRequest.LookUpMethod.jid);
            }

            contactType = intent.getIntExtra("type", 0);
            // type 3 is a channel
            if (contactType == 3) {
                profileChannelView.setVisibility(View.VISIBLE);
                profileNameView.setBadgeDrawable(ContextCompat.getDrawable(this, R.drawable.youtuber_badge_icon));
                // A channel's status gets every link kind turned into tappable spans. Other
                // statuses get mask 0, so no links are auto-detected; the movement method is set
                // in both branches.
                profileStatusView.setAutoLinkMask(Linkify.ALL);

                profileStatusView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else {
                profileChannelView.setVisibility(View.GONE);
                profileStatusView.setAutoLinkMask(0);

                profileStatusView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        // A missing or empty jid asks the activity to finish.
        if (TextUtils.isEmpty(userJid)) {
            finish();
        }

        // Registered here and removed in onPause, so block results reach onBlockResult and
        // onBlockError only while the screen is in the foreground.
        blockingManager.addCallback(this);

        // The profile returned for the jid drives the team-user checks, the follow state and all
        // displayed info.
        profileItem = profileManager.getProfile(userJid, ProfileItem.UserIdType.jid, true);

        // Team accounts hide the block and report rows, and they never get the clear-chat row
        // below.
        boolean isDalmemexUser = profileItem.isDalmemexTeamUser();
        blockContainer.setVisibility(isDalmemexUser ? View.GONE : View.VISIBLE);
        reportUserContainer.setVisibility(isDalmemexUser ? View.GONE : View.VISIBLE);

        changeThemeContainer.setVisibility(ACTION_GROUP_INFO.equals(launchAction) ? View.GONE : View.VISIBLE);
        // The may-know flag read here is the one that the follow and unfollow replies write back
        // through ProfilesUtils.
        isFollowed = profileItem.isMayKnowListUser();

        // The layout is applied before setUserProfileInfo. For a channel, both steps follow the
        // contactType and isFollowed values just read.
        applyProfileLayout(contactType, isFollowed);
        setUserProfileInfo();

        // The clear-chat row is only ever made visible here; this method never hides it.
        if (ACTION_NORMAL.equals(launchAction)) {
            if (!isDalmemexUser) {
                clearChatContainer.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Switches the screen between the channel and contact layouts. For a channel, the follow
     * button, chat button and options track isFollowed, and the tooltip may appear. For any other
     * type, every channel-only view is hidden, the chat room options and top line are shown, and
     * sharing is hidden. It runs again after each successful follow or unfollow reply.
     */
    private void applyProfileLayout(int contactType, boolean isFollowed) {

        if (contactType == 3) {
            updateFollowButton(isFollowed);
            showChannelTooltip(isFollowed);
        }

        else {
            chatChannelButton.setVisibility(View.GONE);
            subscribeWrapper.setVisibility(View.GONE);
            subscribersCountView.setVisibility(View.GONE);
            subscribersLabelView.setVisibility(View.GONE);
            profileChannelView.setVisibility(View.GONE);
            channelAboutContainer.setVisibility(View.GONE);
            followChannelButton.setVisibility(View.GONE);

            chatRoomOptionContainer.setVisibility(View.VISIBLE);
            shareContainer.setVisibility(View.GONE);

            topLineStub.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used only for channels: shows the description, channel label and follow button, and styles
     * the button by state. For example, a followed channel gets the followed background, blue text
     * and the following label. The chat button and chat room options appear only once the channel
     * is followed.
     */
    private void updateFollowButton(boolean isFollowed) {

        chatChannelButton.setVisibility(isFollowed ? View.VISIBLE : View.GONE);
        profileChannelView.setVisibility(View.VISIBLE);
        channelAboutContainer.setVisibility(View.VISIBLE);
        followChannelButton.setVisibility(View.VISIBLE);

        followChannelButton.setBackgroundResource(isFollowed ? R.drawable.btn_channel_profile_followed :
                R.drawable.btn_channel_profile_normal);
        followChannelButton.setTextColor(isFollowed ? ContextCompat.getColor(this, R.color.solis_blue)
                : ContextCompat.getColor(this, R.color.white));
        followChannelButton.setText(isFollowed ? R.string.following_channel : R.string.follow_channel);

        chatRoomOptionContainer.setVisibility(isFollowed ? View.VISIBLE : View.GONE);
    }

    /**
     * Persistent flag in the app config. Once it is set, showChannelTooltip never shows the
     * tooltip again.
     */
    private boolean isChannelTipsShown() {

        return MainApplication.getInstance().getConfig().getBooleanPrefs("IS_SHOWN_CHANNEL_TIPS", false);
    }

    /**
     * Called with true only from the tooltip's close callback. onTipHide leaves the flag unset.
     */
    private void setChannelTipsShown(boolean isShown) {

        MainApplication.getInstance().getConfig().putBooleanPrefs("IS_SHOWN_CHANNEL_TIPS", isShown);
    }

    /**
     * The tooltip is only offered for a channel that is not followed, and the helper is created
     * once and reused until onPause clears it.
     */
    private void showChannelTooltip(boolean isFollowed) {
        if (!isFollowed) {
            if (channelTooltip == null) {
                // The tooltip is anchored on the follow button.
                channelTooltip = new TooltipHelper(followChannelButton, R.string.channel_tool_tips_content, this);
                channelTooltip.setCallBack(new TooltipHelper.ToolCallBack() {
                    @Override
                    public void onTipHide(Tooltip.TooltipView tooltipView) {

                    }

                    @Override
                    public void onTipClose(Tooltip.TooltipView tooltipView) {
                        setChannelTipsShown(true);
                    }
                });
            }

            // The show is posted to this thread's looper, so it runs after the current callback
            // returns. The preference and the field are checked at that moment, because onPause
            // may have cleared the helper in between.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                public void run() {
                    if (!isChannelTipsShown()) {
                        if (channelTooltip != null) {
                            channelTooltip.show();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with addCallback in onResume.
        blockingManager.removeCallback(this);
        // Posted to the looper like the show in showChannelTooltip, so the two run in the order
        // they were posted. Clearing the field makes the next resume build a new helper.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                if (channelTooltip != null) {
                    channelTooltip.hideTemp();
                    channelTooltip = null;
                }
            }
        });


    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_chat_channel:
                // Opens the chat with the channel using the chat id and host stored on the
                // profile. The button is visible only once the channel is followed.
                NavigationUtils.startChatActivity(this, profileItem.chatId, profileItem.host, contactType,
                        "contact_info");
                break;

            case R.id.btn_follow_channel:

                // isFollowed chooses between follow and unfollow. If the user is blocked, the
                // unblock dialog 102 opens instead and nothing is sent.
                if (!isFollowed) {
                    if (blockingManager != null && blockingManager.isUserBlocked(userJid)) {
                        showDialog(102);
                    }

                    else {
                        // The id sent to the server comes from a profile-store lookup by jid, not
                        // from profileItem.
                        String dalmemexId = ProfilesUtils.getDalmemexIdByJid(getApplicationContext(), userJid);
                        AddMayKnowListRequest.Source source = AddMayKnowListRequest.Source.youtuber;
                        // The reply comes back as message 46, and the layout and count change only
                        // there. The featured-channel removal and the result code take effect at
                        // once.
                        profileManager.addToMayKnowList(handler, 46, dalmemexId, source);
                        profileManager.getRecommendationManger().removeFeaturedChannel(dalmemexId);
                        setResult(RESULT_IS_FOLLOWED);
                    }
                }

                else {
                    // The unfollow confirmation is built fresh on each tap rather than through
                    // showDialog, so it carries the current profileName.
                    AlertDialog.Builder builder = DialogHelper.getAlertBuilder(this);
                    builder.setTitle(getString(R.string.unfollowTitle).toUpperCase())
                            .setMessage(getString(R.string.unfollowContent, profileName))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.unfollowTitle).toUpperCase(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Block state is checked again at confirm time, so confirming
                                    // an unfollow for a blocked user opens the unblock dialog
                                    // instead.
                                    if (blockingManager != null && blockingManager.isUserBlocked(userJid)) {
                                        showDialog(102);
                                    }

                                    else {
                                        String dalmemexId = ProfilesUtils.getDalmemexIdByJid(getApplicationContext(), userJid);
                                        AddMayKnowListRequest.Source source = AddMayKnowListRequest.Source.youtuber;
                                        // The reply comes back as message 47.
                                        profileManager.deleteToMayKnowList(handler, 47,
                                                dalmemexId, source);

                                        setResult(RESULT_IS_NOT_FOLLOWED);
                                    }
                                }
                            })

                            .setNegativeButton(R.string.cancel, null)
                            .create()
                            .show();
                }

                if (channelTooltip != null) {
                    channelTooltip.hide();
                }

                break;

            case R.id.tv_subscribe_wrapper:
                StaticTracker.trackClickCelebrityPeerList(this, ProfilesUtils.getDalmemexIdByJid(this, userJid));
                // followerCount stays 0 until the follower reply arrives, so an early tap or a
                // channel with no followers shows the toast. Otherwise the followers list opens
                // for this channel's jid.
                if (followerCount > 0) {
                    Intent intent = new Intent(this, FollowersActivity.class);
                    intent.putExtra("channelJId", userJid);
                    startActivity(intent);
                }
                else {
                    Toast.makeText(this, R.string.noFollower, Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.share_container:
                StaticTracker.trackShareChannelEvent(this, profileItem.getDalmemexId(),
                        profileItem.getProfileName(), profileItem.chatId);
                // The share text carries the account's display name and the invite URL. Request
                // code 1234 marks the share when the chosen app returns.
                final int SHARE_REQUEST_ID = 1234;

                startActivityForResult(ShareCompat.IntentBuilder
                        .from(this)
                        .setText(getString(R.string.invite_friends_sms_body,
                                AccountManager.getInstance().getAccountInfo().getDisplayName(), ChatServer.OTHER_INVITE_URL))
                        .setType("text/plain")
                        .getIntent(), SHARE_REQUEST_ID);
                break;

            case R.id.change_conversation_theme_container:
                showDialog(107);
                break;

            case R.id.block_container:
                // Opens the unblock dialog 102 for a blocked user and the block dialog 101
                // otherwise.
                showDialog(blockingManager.isUserBlocked(userJid) ? 102 : 101);
                break;

            case R.id.report_user_container:
                showDialog(104);

                break;

            case R.id.clear_chat_container:
                // Clearing is offered only for a positive chat id; 0 or below does nothing.
                if (chatId > 0) {
                    showDialog(103);
                }

                break;

            case R.id.profile_icon:
                // This local profileItem shadows the field and is fetched again with the
                // two-argument getProfile. The image viewer opens only for a non-null, non-empty
                // icon URL.
                ProfileItem profileItem = profileManager.getProfile(userJid, ProfileItem.UserIdType.jid);
                String profileIconUrl = profileItem.getProfileIconUrl();
                if (profileIconUrl != null && !profileIconUrl.isEmpty()) {
                    Intent intent = new Intent(this, ImageActivity.class);
                    intent.putExtra(ImageActivity.INTENT_EXTRA_IMAGE_PATH, profileIconUrl);
                    startActivity(intent);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.homeAsUp:
                // Both home ids go back through onBackPressed. super is still called afterwards,
                // and its result is returned.
                onBackPressed();
                break;

                default:
                    break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this method once per id and then reuses the dialog, so strings such as
        // profileName are fixed when each dialog is first shown. Ids not handled here, including
        // 1100, 1101 and 1104 used elsewhere in this class, fall through to the superclass.
        Dialog dialog;
        AlertDialog.Builder builder;
        switch(id) {
            // confirm blocking the user
            case 101:
                builder = DialogHelper.getAlertBuilder(this);
                builder.setMessage(getString(R.string.dialog_block, profileName));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Dialog 1100 is shown before the block call and dismissed later in
                        // onBlockResult or onBlockError.
                        showDialog(1100);
                        blockingManager.blockUser(userJid, BlockingRequest.Source.contact_info);
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                dialog = builder.create();
                break;

            // confirm unblocking the user
            case 102:
                builder = DialogHelper.getAlertBuilder(this);
                builder.setMessage(getString(R.string.dialog_unblock, profileName));
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        showDialog(1100);
                        // The outcome arrives in onBlockResult as MSG_UNBLOCK_USER, which relabels
                        // the block button.
                        blockingManager.unblockUser(userJid);
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                dialog = builder.create();
                break;


            // confirm clearing the chat history
            case 103:
                builder = DialogHelper.getAlertBuilder(this);
                builder.setMessage(R.string.dialog_clear_chat_message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showDialog(1100);
                        // deleteChat runs its three deletes before finish is called.
                        deleteChat(chatId);
                        finish();
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                dialog = builder.create();
                break;

            // pick a reason and report the user
            case 104:
                LayoutInflater inflater = LayoutInflater.from(this);
                final View dialogView = inflater.inflate(R.layout.dialog_report_user, null);

                builder = DialogHelper.getAlertBuilder(this);
                builder.setCustomTitle(dialogView);

                RadioGroup radioGroup = (RadioGroup)dialogView.findViewById(R.id.radio_group);
                // nudity is checked before the listener is attached, so this first check does not
                // fire it. reportReasonIndex keeps its previous value, which is 0 on first use.
                radioGroup.check(R.id.nudity);

                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The index is the checked button's position among the group's children.
                        // For example, choosing the third button stores 2, and
                        // ReportType.valueOf(2) turns it into the type name sent with the report.
                        reportReasonIndex = group.indexOfChild(dialogView.findViewById(group.getCheckedRadioButtonId()));
                    }
                });

                builder.setCancelable(false);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.report, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        showDialog(1100);
                        // The reply returns as message 201. There dialog 1100 is dismissed, and
                        // dialog 105 or 108 follows.
                        new ReportsRequest(handler, 201,
                                new ReportsRequest.Params(ProfilesUtils.getDalmemexIdByJid(getApplicationContext(), userJid),
                                        ReportUtil.ReportType.valueOf(reportReasonIndex).name())).sendRequest();
                    }
                });

                dialog = builder.create();

                break;

            // user reported, offer to block
            case 105:

                View view = LayoutInflater.from(this).inflate(R.layout.dialog_report_user_resp, null);

                builder = DialogHelper.getAlertBuilder(this);
                builder.setCustomTitle(view);

                builder.setCancelable(false);
                builder.setNegativeButton(R.string.no, null);
                builder.setPositiveButton(R.string.block_dialog_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                showDialog(1100);
                                // Blocking from this dialog tags the request with the report
                                // source rather than contact_info.
                                blockingManager.blockUser(userJid, BlockingRequest.Source.report);
                            }
                        });

                dialog = builder.create();
                break;

            // user blocked
            case 106:
                view = LayoutInflater.from(this).inflate(R.layout.dialog_block_user_resp, null);
                final EmojiTextView descriptionView = (EmojiTextView) view.findViewById(R.id.tv_blocked_desc);
                builder = DialogHelper.getAlertBuilder(this);
                builder.setCustomTitle(view);

                // Uses profileName as it was when this dialog was first created.
                descriptionView.setText(String.format(getResources().getString(R.string.blocked_desc), profileName));
                builder.setPositiveButton(R.string.btn_cool,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                dialog = builder.create();
                break;

            // change the chat room theme
            case 107:
                Log.d(logTag, "create change theme dialog");

                // normal and WHITE are the defaults, used unless the stored room config for chatId
                // carries a theme.
                ChatTheme.ThemeId themeId = ChatTheme.ThemeId.normal;
                ChatTheme.ThemeColor themeColor = ChatTheme.ThemeColor.WHITE;
                ChatRoomConfig chatRoomConfig = ChatsUtils.getChatRoomConfig(this,
                        chatId);

                if (chatRoomConfig != null) {
                    ChatTheme chatTheme = chatRoomConfig.getChatTheme();

                    if (chatTheme != null) {
                        themeId = ChatTheme.ThemeId.valueOf(chatTheme.getThemeId());

                        themeColor = chatTheme.getMainThemeColor();
                    }
                }

                dialog = new ChatThemeDialogBuilder(this, profileItem.getProfileName(),
                        themeId, themeColor, new ChatThemeDialogBuilder.Callback() {

                    @Override
                    public void onSave(ChatTheme.ThemeId themeId, ChatTheme.ThemeColor themeColor) {

                        // Saving writes the chosen theme through applyChatTheme.
                        applyChatTheme(themeId, themeColor);
                    }

                    @Override
                    public void onDiscard() {

                        // Dropping the cached dialog makes the next showDialog(107) run this case
                        // again and re-read the stored theme.
                        removeDialog(107);
                    }
                 }, 0).create();

                break;


            // already blocked user reported
            case 108:
                view = LayoutInflater.from(this).inflate(R.layout.dialog_report_blocked_user_resp, null);

                builder = DialogHelper.getAlertBuilder(this);
                builder.setCustomTitle(view);

                builder.setCancelable(false);

                builder.setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            userJid = savedInstanceState.getString("jid");
            // chatId was saved as a string, so it is parsed back: for example, 42 is stored as
            // "42" and read back as 42. onResume then overwrites these values when an intent is
            // present.
            chatId = Long.parseLong(savedInstanceState.getString("chat_id"));
            launchAction = savedInstanceState.getString("action");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These three values give onRestoreInstanceState what it needs to put the screen's
        // identity back.
        outState.putString("jid", userJid);
        outState.putString("chat_id", String.valueOf(chatId));
        outState.putString("action", launchAction);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBlockError(int queryType, int errorCode) {
        // The progress dialog is closed first. Only SERVER_ERROR and NO_NETWORK_ERROR get a
        // dialog, and other codes fail silently.
        tryDismissDialog(1100);

        switch (errorCode) {
            case BlockingManager.SERVER_ERROR:
                showDialog(1104);
                break;

            case BlockingManager.NO_NETWORK_ERROR:
                showDialog(1101);
                break;

            default:
                break;
        }

    }

    private void updateBlockButton(boolean isBlocked) {
        // The row reads "unblock" for a blocked user and the block label otherwise. It is
        // refreshed on load and after each block or unblock result.
        int resId = isBlocked ? R.string.unblock : R.string.detail_block_user;
        blockButton.setText(resId);
    }

    @Override
    public void onBlockResult(int queryType, Bundle data) {
        // A block also shows the confirmation dialog 106. Any code other than block or unblock
        // only closes the progress dialog.
        switch (queryType) {
            // blocked
            case BlockingManager.MSG_BLOCK_USER:
                showDialog(106);
                updateBlockButton(true);
                break;

            // unblocked
            case BlockingManager.MSG_UNBLOCK_USER:
                updateBlockButton(false);
                break;

            default:
                break;
        }

        tryDismissDialog(1100);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int requestAction) {

    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int requestAction) {

    }

    @Override
    public void handleMessage(Message msg) {

        // isScs holds each reply's success flag. A failed follow or unfollow reply changes nothing
        // on screen.
        boolean isScs;

        switch (msg.what) {
            // follow request
            case 46:
                isScs = msg.getData().getBoolean("is_scs");

                if (isScs) {
                    StaticTracker.trackFollowEvent(getApplicationContext(),
                            ProfilesUtils.getDalmemexIdByJid(getApplicationContext(), userJid),
                            ProfilesUtils.getDisplayName(getApplicationContext(), userJid),
                            userJid, "contact_info");
                    // On success the featured list is fetched again, the follow flag is written to
                    // the profile store, and the layout is rebuilt for the followed state.
                    profileManager.getRecommendationManger().getFeaturedChannelList(false);
                    ProfilesUtils.setIsMayKnowUser(getApplicationContext(), userJid, true);
                    isFollowed = true;

                    applyProfileLayout(contactType, isFollowed);
                    // The pre-increment updates the field before it is displayed, so 5 followers
                    // becomes 6 both on screen and in followerCount.
                    updateSubscriberCount(++followerCount);
                    Toast.makeText(this, R.string.detail_described_message, Toast.LENGTH_SHORT).show();
                }

                break;

            // unfollow request
            case 47:
                isScs = msg.getData().getBoolean("is_scs");

                if (isScs) {
                    StaticTracker.trackUnFollowEvent(getApplicationContext(),
                            ProfilesUtils.getDalmemexIdByJid(getApplicationContext(), userJid),
                            ProfilesUtils.getDisplayName(getApplicationContext(), userJid),
                             userJid, "contact_info");
                    profileManager.getRecommendationManger().getFeaturedChannelList(false);
                    ProfilesUtils.setIsMayKnowUser(getApplicationContext(), userJid, false);
                    isFollowed = false;
                    applyProfileLayout(contactType, isFollowed);
                    // Likewise, 6 drops to 5, both on screen and in the field.
                    updateSubscriberCount(--followerCount);
                }
                break;

            // report request
            case 201:
                // Dialog 1100 is dismissed whatever the outcome. Only success leads on: to 108 if
                // the user is already blocked, and to the block offer 105 otherwise.
                tryDismissDialog(1100);
                Bundle reportData = msg.getData();
                if (reportData != null) {
                    boolean isReported = reportData.getBoolean("is_scs");

                    if (isReported) {
                        if (blockingManager.isUserBlocked(userJid)) {
                            showDialog(108);
                        }

                        else {
                            showDialog(105);
                        }
                    }
                }

                break;

            // followers request
            case 45:
                Bundle followersBundle = msg.getData();
                // A missing bundle or a failed load leaves followerCount unchanged.
                if (followersBundle != null) {

                    boolean followersLoaded = followersBundle.getBoolean("is_scs");
                    if (followersLoaded) {
                        String body = followersBundle.getString("body");

                        // The JSON body is parsed into a FollowersResponse. Its total replaces the
                        // local count rather than adding to it, and a null parse leaves the count
                        // alone.
                        FollowersResponse followersResponse = GsonHelper.fromJson(body, FollowersResponse.class);

                        if (followersResponse != null) {
                            followerCount = followersResponse.getTotal();
                            updateSubscriberCount(followerCount);
                        }

                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the follower row with the given number. It is reached only from follow, unfollow and
     * follower-count replies, all of which concern channels.
     */
    private void updateSubscriberCount(int followerCount) {
        if (subscribersCountView != null) {
            subscribersCountView.setText(String.valueOf(followerCount));

            subscribeWrapper.setVisibility(View.VISIBLE);
            subscribersCountView.setVisibility(View.VISIBLE);
            subscribersLabelView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the header and texts from profileItem, so it must run after onResume has loaded it.
     * For a channel, the name gets the badge, the description is capped, and the follower count is
     * requested; that reply fills the count later as message 45.
     */
    protected void setUserProfileInfo() {
        setupCanopyView(profileItem);
        profileName = profileItem.getProfileName();
        String profileStatus = profileItem.getProfileStatus();
        String about = profileItem.getAbout();

        ViewUtils.setEmojiText(profileNameView, profileName);
        ViewUtils.setEmojiText(profileStatusView, profileStatus);

        boolean isBlocked = blockingManager.isUserBlocked(userJid);
        updateBlockButton(isBlocked);

        profileIcon.load(profileItem.getThumbnailUrl());

        if (contactType == 3) {

            profileNameView.setTextWithBadge(profileName);

            // A description over 200 characters keeps its first 200 and gains an ellipsis, so 250
            // characters become 203. Exactly 200 stay as they are, and null goes to setText as is.
            if (about != null && about.length() > 200) {
                about = about.substring(0, 200) + "...";
            }
            channelAboutContentView.setText(about);

            /* request the channel's follower count */
            requestFollowers(userJid);
        }
    }

    /* request channel followers */
    private void requestFollowers(String jid) {
        // The id sent is looked up from the profile store by jid. The reply arrives as message 45.
        String dalmemexId = ProfilesUtils.getDalmemexIdByJid(getApplicationContext(), jid);
        FollowersRequest request = new FollowersRequest(handler, 45,
                new FollowersRequest.Params(dalmemexId));
        request.sendRequest();
    }



    /**
     * Parses the profile's canopy JSON into a list of items. Two or more items get an adapter
     * created with true and an auto-scrolling pager with a duration factor of 3.0. One item gets
     * an adapter created with false and no auto-scroll. A null or empty list switches to the
     * animated gradient instead.
     */
    protected void setupCanopyView(ProfileItem profileItem) {
        String canopyItemsJson= profileItem.getCanopyURLs();
        Type type = new TypeToken<List<CanopyItem>>(){}.getType();
        ArrayList<CanopyItem> canopyItemsList = GsonHelper.getGson().fromJson(canopyItemsJson, type);

        if (canopyItemsList != null && !canopyItemsList.isEmpty()) {
            final ProfileCanopyAdapter adapter;
            if (canopyItemsList.size() > 1){
                adapter = new ProfileCanopyAdapter(this, canopyItemsList, true);
                canopyViewPager.setInterval(SharedConsts.DEFAULT_CANOPY_VIEWER_DURATION);
                canopyViewPager.setAutoScrollDurationFactor(3.0);
                canopyViewPager.startAutoScroll();
            } else {
                adapter = new ProfileCanopyAdapter(this, canopyItemsList, false);
            }

            gradientImageView.setVisibility(View.GONE);
            canopyViewPager.setVisibility(View.VISIBLE);
            canopyViewPager.setAdapter(adapter);
        } else {
            setupGradientView();
        }
    }

    /**
     * Hides the pager and shows the gradient view, taking its background as an AnimationDrawable
     * and starting it with equal enter and exit fade durations. If the view has no background,
     * gradientDrawable keeps its earlier value, and while that is null nothing is started.
     */
    protected void setupGradientView() {
        if (canopyViewPager != null) {
            canopyViewPager.setVisibility(View.GONE);
        }

        if (gradientImageView != null) {
            gradientImageView.setVisibility(View.VISIBLE);
            if (gradientImageView.getBackground() != null) {
                gradientDrawable = (AnimationDrawable) gradientImageView.getBackground();
            }
        }

        if (gradientDrawable != null) {
            gradientDrawable.setEnterFadeDuration(SharedConsts.DEFAULT_GRADIENT_TRANSITION_SPEED);
            gradientDrawable.setExitFadeDuration(SharedConsts.DEFAULT_GRADIENT_TRANSITION_SPEED);
            gradientDrawable.start();
        }
    }

    /**
     * Deletes in three steps through the content resolver: message media and messages by chat_id,
     * then the chat row itself by _id. For chatId 42 the selections are chat_id=42 and _id=42.
     */
    protected void deleteChat(long chatId) {
        String messageMediaSelection = "chat_id=" + chatId;
        String selection = "chat_id=" + chatId;
        String chatSelection = "_id=" + chatId;

        getApplicationContext().getContentResolver().delete(MediaContract.MessageMedia.CONTENT_URI, messageMediaSelection, null);
        getApplicationContext().getContentResolver().delete(ChatsContract.Messages.CONTENT_URI, selection,
                null);
        getApplicationContext().getContentResolver().delete(ChatsContract.Chats.CONTENT_URI, chatSelection, null);
    }

    /**
     * Maps the theme id to a built theme. normal uses the plain builder, comic_pro a comic theme
     * with the dark action bar, and every other id a comic theme with the light action bar. A new
     * config holding only this theme is then written for chatId, and the change is tracked.
     */
    private void applyChatTheme(ChatTheme.ThemeId themeId, ChatTheme.ThemeColor themeColor) {

        ChatTheme chatTheme;

        switch (themeId) {
            case normal:
                chatTheme = new ThemeBuilder().buildNormal(this);
                break;

            case comic_pro:
                chatTheme = new ThemeBuilder().buildComic(this, themeId, themeColor,
                        ChatTheme.ActionBarThemeId.comic_dark);
                break;

            default:
                chatTheme = new ThemeBuilder().buildComic(this, themeId, themeColor,
                        ChatTheme.ActionBarThemeId.comic_light);
                break;
        }

        ChatRoomConfig chatRoomConfig = new ChatRoomConfig();
        chatRoomConfig.setChatTheme(chatTheme);

        ChatsUtils.updateChatRoomConfig(this, chatId, chatRoomConfig);

        // Track event
        StaticTracker.trackChangeThemeEvent(this, "Settings_Change_Chatroom_Theme",
                themeId, themeColor);

    }
}
