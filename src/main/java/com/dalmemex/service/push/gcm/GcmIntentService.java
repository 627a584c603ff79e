/*
 * Handles GCM messages handed over by GcmBroadcastReceiver. For a normal message it reads the
 * body, badge and chat id from the extras and refines the target from the JSON references in
 * PushMessageRefs. It then shows a notification, popup and launcher badge, and starts ChatService
 * if the app is in the background. Send errors are only logged, and every non-null intent gets its
 * wake lock released.
 */
package com.dalmemex.service.push.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.service.xmpp.ChatService;
import com.dalmemex.service.xmpp.NotificationWorker;
import com.dalmemex.service.xmpp.PopupWorker;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Helper;
import com.dalmemex.util.LauncherBadgeUtils;
import com.dalmemex.util.Log;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String messageType = gcm.getMessageType(intent);
            if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    Log.d("GcmIntentService", "Send error: " + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)) {
                    Helper.printBundleValue(extras);
                    String body = extras.getString("gcm.notification.body");
                    // A missing or non-numeric badge falls back to 0, which is still passed to
                    // setBadge.
                    int badge = Helper.tryToParseInt(extras.getString("gcm.notification.badge"), 0);
                    // chatId and groupId both start from the same chat_id value, and the
                    // references decide which one is kept.
                    String chatId = extras.getString("gcm.notification.chat_id", null);
                    String groupId = extras.getString("gcm.notification.chat_id");
                    String msgId = null;
                    String type = null;
                    PushMessageRefs ref = GsonHelper.fromJson(extras.getString("references"), PushMessageRefs.class);
                    // For notification_type group_message, groupId becomes the references'
                    // group_id and chatId keeps chat_id. For any other type chatId is nulled and
                    // groupId keeps chat_id. When ref is null, both keep chat_id and msgId and
                    // type stay null.
                    if (ref != null) {
                        msgId = ref.getMsgId();
                        type = ref.getNotificationType();
                        if (!TextUtils.isEmpty(type) && "group_message".equals(type)) {
                            groupId = ref.getGroupId();
                        } else {
                            chatId = null;
                        }
                    }


                    showPushMessage(msgId, body, type, groupId, chatId, badge);

                    // This runs even when the body was empty and nothing was shown.
                    startChatServiceIfBackground();
                }
            }
            // Release the wake lock provided by the WakefulBroadcastReceiver.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * An empty body shows nothing: no notification, popup or badge.
     */
    private void showPushMessage(String msgId, String body, String messageType, String groupId, String chatId, int badge) {
        if (!TextUtils.isEmpty(body)) {
            // The app counts as in the background when the screen is off or the app is
            // backgrounded; only then is a system notification posted.
            boolean isBackground = PopupWorker.getInstance().isScreenOff(this) || MainApplication.getInstance().isAppIsInBackground();
            if (!isBackground) {
                Log.d("GcmIntentService", "app is running skip GCM Push");
            } else {
                Log.d("GcmIntentService", "app in back ground notify user");
                NotificationWorker.getInstance().showGcmPush(getApplicationContext(), msgId, body, groupId, chatId);
            }

            // The popup and the badge are applied whether or not the app is in the foreground.
            PopupWorker.getInstance().showGcmPopUp(getApplicationContext(), messageType, msgId, body, groupId);
            LauncherBadgeUtils.setBadge(getApplicationContext(), badge);
        }

    }

    /**
     * Starts ChatService with its receive-push action only while the app is in the background,
     * passing this class name as data.
     */
    private void startChatServiceIfBackground() {
        if (MainApplication.getInstance().isAppIsInBackground()) {
            Intent intent = new Intent(this, ChatService.class);
            intent.setAction("COM.DALMEMEX.CHATSERVICE.USER.ACTIVE.RECEIVE_PUSH");
            intent.setData(Uri.parse(getClass().getName()));
            startService(intent);
        }
    }


}
