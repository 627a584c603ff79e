/*
 * Hosts the share screen: the Activity reads its launch extras, builds or reattaches
 * ShareFriendsFragment, and turns the fragment's clicks into outgoing share intents. Dedicated
 * apps get their intents from ShareManager. The Messenger entry, and any picked app with the same
 * package, go through an asynchronous SMS deep-link flow that ends in an ACTION_SENDTO intent. A
 * share launched under either request code finishes the Activity with RESULT_OK when it returns,
 * while closing finishes it with RESULT_CANCELED. When customMessage is set, it replaces the
 * default invitation text on every path.
 */
package com.dalmemex.client.app.share;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.util.BranchHelper;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.statics.StaticTracker;
import com.google.common.base.Joiner;

public class ShareFriendsActivity extends BaseActivity implements ShareFriendsFragment.OnFragmentClickListener {

    public static final String KEY_SHARE_ENTRANCE = "KEY_SHARE_ENTRANCE";
    public static final String KEY_SHARE_NAME = "KEY_SHARE_NAME";
    public static final String KEY_SHARE_PHONE_NUMBERS = "KEY_SHARE_PH_NUMS";
    public static final String KEY_SHARE_DALMEMEX = "KEY_SHARE_DALMEMEX";
    /**
     * Both request codes are handled the same way in onActivityResult; they only record which path
     * launched the share.
     */
    private final int requestCodeDedicated = 100;
    private final int requestCodeOther = 101;
    /**
     * Stays null unless the Activity was launched through newShareCouponIntent with a non-null
     * message; while null, each path falls back to its own default invitation text.
     */
    private String customMessage;

    /**
     * The coupon flag and message extras are not set here, so isDalmemexShare() reads false and
     * customMessage stays null.
     */
    public static Intent newIntent(Context context, boolean isEntrance, String shareName, String[] phoneNumbers) {
        Intent intent = new Intent();
        intent.setClass(context, ShareFriendsActivity.class);
        intent.putExtra(KEY_SHARE_ENTRANCE, isEntrance);
        intent.putExtra(KEY_SHARE_NAME, shareName);
        intent.putExtra(KEY_SHARE_PHONE_NUMBERS, phoneNumbers);
        return intent;
    }

    /**
     * Sets only the coupon flag and the message, with no entrance flag, name or phone numbers, so
     * the SMS path later opens with no recipients.
     */
    public static Intent newShareCouponIntent(Context context, String customMessage) {
        Intent intent = new Intent();
        intent.setClass(context, ShareFriendsActivity.class);
        intent.putExtra(KEY_SHARE_DALMEMEX, true);
        intent.putExtra("KEY_SHARE_MESSAGE", customMessage);
        return intent;
    }

    private boolean isDalmemexShare(){
        return getIntent().getBooleanExtra(KEY_SHARE_DALMEMEX, false);
    }

    private boolean isEntrance() {
        return getIntent().getBooleanExtra(KEY_SHARE_ENTRANCE, false);
    }

    private String getShareName() {
        return getIntent().getStringExtra(KEY_SHARE_NAME);
    }

    private String[] getSharePhoneNumbers() {
        return getIntent().getStringArrayExtra(KEY_SHARE_PHONE_NUMBERS);
    }

    private String getShareMessage(){return getIntent().getStringExtra("KEY_SHARE_MESSAGE");}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friend_share);

        ShareApps.setDalmemexIcon(!isDalmemexShare());

        if(getShareMessage() != null){
            customMessage = getShareMessage();
        }

        // After recreation the fragment manager restores the fragment under its tag, but its
        // listener field starts out null. The listener is set again, and the early return stops a
        // second copy from being added.
        ShareFriendsFragment fragment = (ShareFriendsFragment) getSupportFragmentManager()
                .findFragmentByTag(ShareFriendsFragment.class.getSimpleName());
        if (fragment != null) {
            fragment.setOnFragmentClickListener(this);
            return;
        }

        fragment = ShareFriendsFragment.newInstance(isEntrance(), getShareName(), isDalmemexShare());
        fragment.setOnFragmentClickListener(this);

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.friend_share_fragment, fragment, ShareFriendsFragment.class.getSimpleName())
                .commit();
    }

    private boolean hasCustomMessage(){
        return customMessage != null;
    }

    @Override
    public void onCloseClick() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onDedicatedShareClick(ShareApps app) {
        switch (app){
            case Messenger:
                sendSmsInvitation(requestCodeDedicated, getSharePhoneNumbers());
                break;
            default:
                try{
                    // getShareIntent(app) throws ActivityNotFoundException when the app has
                    // neither a component nor a package, and startActivityForResult throws it when
                    // nothing resolves. Both cases are only logged, and the tracking call below
                    // still runs.
                    startActivityForResult(ShareManager.getInstance().setCustomMessage(ShareManager.getInstance().getShareIntent(app), customMessage), requestCodeDedicated);
                }catch (ActivityNotFoundException e){
                    e.printStackTrace();
                }
                break;
        }

        StaticTracker.trackInvitation(getApplicationContext(), app.getAppName(), app.getPackagename(), isDalmemexShare());
    }

    @Override
    public void onOtherShareClick(ResolveInfo resolveInfo) {
        // Picks from the More sheet are tracked as "more" with no package, before the launch is
        // attempted.
        StaticTracker.trackInvitation(getApplicationContext(), "more", null, isDalmemexShare());

        // A picked app whose package matches the Messenger entry uses the SMS flow instead of the
        // generic send intent.
        if(ShareApps.Messenger.getPackagename().equals(resolveInfo.activityInfo.packageName)){
            sendSmsInvitation(requestCodeOther, getSharePhoneNumbers());
        }else{
            startActivityForResult(
                    ShareManager.getInstance().setCustomMessage(ShareManager.getInstance().getShareIntentFromComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name)), customMessage),
                    requestCodeOther);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not checked, so any return from a launched share counts as done.
        switch (requestCode) {
            case requestCodeDedicated:
            case requestCodeOther:
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    private void sendSmsInvitation(@NonNull final int requestCode, @Nullable final String[] phoneNumbers) {
        // The invitation link is fetched asynchronously, and the SMS intent is only launched once
        // onLinkReady delivers the URL.
        BranchHelper.getSmsInvitationUrl(this, new BranchHelper.CreateDeepLinkCallBack() {
            @Override
            public void onLinkReady(String url) {
                String displayName = AccountManager.getInstance().getAccountInfo().getDisplayName();
                // The display name and URL only feed the default text; a custom message is sent as
                // it is, without the link.
                String message = hasCustomMessage() ? customMessage :
                        ShareFriendsActivity.this.getString(R.string.invite_friends_sms_body, displayName, url);

                launchSmsIntent(requestCode, message, phoneNumbers);
            }
        });
    }

    private void launchSmsIntent(@NonNull final int requestCode, @NonNull final String message, @Nullable String[] phoneNumbers){
        // Recipients are joined with MyPhoneUtils.getSmsSign(), skipping null entries: {"111",
        // null, "222"} gives "sms:111" + sign + "222". A null array leaves a bare "sms:" with no
        // recipient.
        StringBuilder stringBuilder = new StringBuilder("sms:");
        if (phoneNumbers != null) {
            stringBuilder.append(Joiner.on(MyPhoneUtils.getSmsSign()).skipNulls().join(phoneNumbers));
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("vnd.android-dir/mms-sms");
        intent.setData(Uri.parse(stringBuilder.toString()));
        intent.putExtra("sms_body", message);

        // A missing SMS handler is only logged, which leaves the Activity open.
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
