/*
 * Handles incoming Google Cloud Messaging intents on a worker thread and turns them into local
 * notifications, pop-ups and a launcher badge. onHandleIntent sorts each intent by GCM message
 * type. Data messages with a "type" extra are chat pushes, which pass through shouldShowMessage
 * and then showGcmPushNotification. Data messages without that extra go to
 * showSystemEventNotification. Chat pushes are shown only while the XMPP connection is not
 * running. Both display paths set the badge to the push's own count plus the local unread chat
 * count.
 */
package com.dalmemex.service.push;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.service.xmpp.ChatBranding;
import com.dalmemex.service.xmpp.NotificationWorker;
import com.dalmemex.service.xmpp.PopupWorker;
import com.dalmemex.util.Helper;
import com.dalmemex.util.LauncherBadgeUtils;
import com.dalmemex.util.Log;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

public class GcmIntentService extends IntentService {

    private static final String TAG = "GcmIntentService";

    /**
     * IntentService runs onHandleIntent on its own background thread, one intent at a time, and
     * the name passed to super names that thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);
            // Only send-error and message types are handled; any other message type, and an intent
            // with no extras, fall straight through to completion with nothing shown.
            if (!extras.isEmpty()) { // has effect of unparcelling Bundle
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    Log.d(TAG, "Send error: " + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                    Helper.printBundleValue(extras);
                    String msgid = extras.getString("id");
                    // The body falls back to the literal "empty" when missing, so the message text
                    // passed on is never null.
                    String message = getBundleStringOrDefault(extras, "body", "empty");
                    // The badge extra arrives as text and is parsed, with 0 as the fallback value.
                    int badge = Helper.tryToParseInt(extras.getString("badge"), 0);
                    // The presence of a "type" extra is what separates chat pushes from system
                    // events; its value is parsed below with 0 as fallback.
                    if (extras.containsKey("type")) {
                        boolean secret = Boolean.parseBoolean(getBundleStringOrDefault(extras, "secret", "false"));
                        //gcm encode two time.
                        String decodedMessage = Helper.decodeURL(Helper.decodeURL(message));
                        // The sender falls back to the localized unknown-sender string and is
                        // URL-decoded twice, like the body.
                        String senderBareJid = Helper.decodeURL(Helper.decodeURL(getBundleStringOrDefault(extras, "sndr", getString(R.string.unknown_sender))));
                        String senderId = extras.getString("sndrid");
                        int msgType = Helper.tryToParseInt(extras.getString("type"), 0);
                        // Chat pushes are shown only when the XMPP connection is not running;
                        // otherwise the push is dropped here.
                        if (!MainApplication.getInstance().isXmppRunning()) {
                            Log.d(TAG, "isXmppRunning() = true");

                            if (shouldShowMessage(msgType)) {
                                Log.d(TAG, "showMessage(", msgType, ") = true");
                                // With an empty sender id and a type from 200 to 240 inclusive,
                                // the branded profile name replaces the sender jid. For example,
                                // type 210 with no sndrid shows that profile name, while type 241
                                // keeps the sndr value.
                                showGcmPushNotification(msgid, decodedMessage, msgType, secret, (TextUtils.isEmpty(senderId) && msgType >= 200 && msgType <= 240) ? getString(ChatBranding.profile_name) : senderBareJid, senderId, badge);
                            } else {
                                Log.d(TAG, "showMessage(", msgType, ") = flase");
                            }
                        } else {
                            Log.d(TAG, "Xmpp is running skip GCM Push");
                        }
                    } else {
                        // Without a "type" extra the push is a system event, and the view extra
                        // defaults to an empty string before being passed on.
                        String view = extras.getString("view", "");
                        extras.getString("jid");
                        extras.getString("refs");
                        showSystemEventNotification(msgid, message, view, badge);
                    }
                }
            }
            // Runs for every non-null intent, including send errors and skipped pushes, so
            // completion is signalled to GcmBroadcastReceiver whichever branch was taken.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Returns true only when at least one enabled account exists and the type is not one of the
     * seven types in the first case group. A null or empty account list suppresses every type.
     */
    private boolean shouldShowMessage(int msgType) {
        boolean shouldShow = false;
        List<String> accountUuids = AccountsUtils.getEnabledAccountUuids(getApplicationContext());
        boolean hasAccount = accountUuids != null && !accountUuids.isEmpty();
        if (hasAccount) {
            switch (msgType) {
                case Messages.TYPE_ANIMATE_ICON:
                case Messages.TYPE_SFX:
                case Messages.TYPE_GROUP_MEMBER_ADDED:
                case Messages.TYPE_GROUP_MEMBER_LEFT:
                case Messages.TYPE_GROUP_ICON_CHANGED:
                case Messages.TYPE_ANNOUNCE_ANIMATICON:
                case Messages.TYPE_ANNOUNCE_SFX:
                    break;
                default:
                    shouldShow = true;
                    break;
            }
        }
        return shouldShow;
    }

    /**
     * A null bundle yields the fallback. Below API 12 (HONEYCOMB_MR1), Bundle has no
     * getString(key, default), so the value is checked by hand, and there an empty string also
     * falls back. From API 12 on, only a missing or null value falls back, so an empty body stays
     * empty.
     */
    @SuppressLint("NewApi")
    private String getBundleStringOrDefault(Bundle bundle, String key, String defaultValue) {
        if (bundle != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
                String value = bundle.getString(key);
                if (!TextUtils.isEmpty(value)) {
                    defaultValue = value;
                }
            } else {
                defaultValue = bundle.getString(key, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * The same fields go first to the notification worker and then to the pop-up worker, and the
     * badge is recomputed afterwards. The badge is the push count plus all unread chats: badge 3
     * with 2 unread chats sets 5.
     */
    private void showGcmPushNotification(String msgid, String msg, int msgType, boolean secret, String senderBareJid, String senderId, int msgBadge) {
        NotificationWorker.getInstance().showGcmPush(getApplicationContext(), msgid, msg, msgType, secret, senderBareJid, senderId);
        PopupWorker.getInstance().showGcmPopUp(getApplicationContext(), msgid, msg, msgType, secret, senderBareJid, senderId);

        int unreadBadge = ChatsUtils.getAllUnreadChatsCount(getApplicationContext());
        int totalBadge = msgBadge + unreadBadge;

        LauncherBadgeUtils.setBadge(getApplicationContext(), totalBadge);
    }

    /**
     * Uses the same badge arithmetic as showGcmPushNotification, but posts only a system-event
     * notification and no pop-up.
     */
    private void showSystemEventNotification(String msgid, String body, String view, int msgBadge) {
        NotificationWorker.getInstance().showSystemEventPush(getApplicationContext(), msgid, body, view);

        int unreadBadge = ChatsUtils.getAllUnreadChatsCount(getApplicationContext());
        int totalBadge = msgBadge + unreadBadge;

        LauncherBadgeUtils.setBadge(getApplicationContext(), totalBadge);
    }
}
