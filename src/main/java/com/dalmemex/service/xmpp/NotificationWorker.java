package com.dalmemex.service.xmpp;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;

import com.dalmemex.R;
import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Prefs;
import com.dalmemex.util.XMPPHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Builds one app notification that gathers recent message lines and per-chat unread counts. The
 * public methods that change this state are synchronized.
 */
public class NotificationWorker {
    private static final String		TAG = "NotificationWorker";

    private static final String[]		messageProjection =
            new String[] {
                    "body_type",
                    "body_text"
            };

    private static NotificationWorker instance = null;
    private static final long[]		noVibratePattern = new long[] { 0, 0 };
    private static final long[]		shortVibratePattern = new long[] { 0, 300, 250, 300 };
    private static final long[]		longVibratePattern = new long[] { 0, 800, 300, 800 };
    /**
     * Unread counts keyed by chat id. Plain text from show(Context, String) counts under key 0.
     * size() is the number of distinct conversations pending.
     */
    private LongSparseArray<Integer> messageCounts = new LongSparseArray<>();
    /**
     * Sum of all values in messageCounts. clear() keeps it from going below zero.
     */
    private int						totalMessageCount = 0;
    /**
     * Newest line first, trimmed to 8 entries by showNotification.
     */
    private ArrayDeque<String>		recentMessages = new ArrayDeque<>();
    private ContentResolver 		contentResolver;
    private NotificationCompat.Builder 	builder;
    private Context				context;
    private NotificationManager 	notificationManager;
    private Prefs					prefs;
    private final int				ledColor;
    private String					imageText;
    private String					audioText;
    private String					animateIconText;
    private String					sfxText;
    private String					oneMessageText;
    private String					stickerText;
    private String 					unnamedContactText;
    private String					sentYouMessageText;
    /**
     * Push message ids already shown, checked by alreadyNotifyClientbyGcm. Only ever appended to;
     * reset() and clear() leave it as is.
     */
    private ArrayList<String> gcmNotifiedIds = new ArrayList<>();

    /**
     * Time until which no further notification sound is played.
     */
    private long lastSoundTime = 0;

    /**
     * Time until which no further vibration is triggered.
     */
    private long lastVibrateTime = 0;

    /**
     * Strings are resolved once here. onLanguageChange reloads the message-type strings.
     */
    public NotificationWorker(Context context, Prefs prefs) {
        contentResolver = context.getContentResolver();

        imageText = context.getString(R.string.message_type_sent_you_image);
        audioText = context.getString(R.string.message_type_sent_you_audio);
        animateIconText = context.getString(R.string.message_type_sent_you_animate_icon);
        sfxText = context.getString(R.string.message_type_sent_you_sfx);
        oneMessageText = context.getString(R.string.message_notify_one_message);
        stickerText = context.getString(R.string.message_type_sent_you_sticker);
        unnamedContactText = context.getString(R.string.unnamed_contact);
        sentYouMessageText = context.getString(R.string.notification_send_you_msg);

        notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.context = context;
        builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.app_name))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        // Assumes app_icon resolves to a BitmapDrawable; any other drawable type throws
        // ClassCastException.
        Bitmap bm = ((BitmapDrawable)ContextCompat.getDrawable(context, R.drawable.app_icon)).getBitmap();
        builder.setLargeIcon(bm);
        builder.setSmallIcon(R.drawable.ic_notification);
        this.prefs = prefs;
        ledColor = ContextCompat.getColor(this.context, R.color.primary);
    }
    
    /**
     * Lazily creates the shared instance from the application context and its config.
     */
    public static NotificationWorker getInstance() {
        if (null == instance) {
            instance = new NotificationWorker(MainApplication.getInstance(), MainApplication.getInstance().getConfig());
        }
        return instance;
    }

    /**
     * Cancels every notification posted by this app, not only this one, and drops all counts and
     * lines.
     */
    public synchronized void reset() {
        notificationManager.cancelAll();
        recentMessages.clear();
        messageCounts.clear();
        totalMessageCount = 0;
        rebuildBuilder();
    }

    /**
     * A fresh builder keeps the inbox style, vibration, lights and content intent from earlier
     * messages from carrying over. Keep this setup in step with the constructor.
     */
    private void rebuildBuilder() {
        builder = null;
        builder = new NotificationCompat.Builder(NotificationWorker.this.context)
                .setContentTitle(this.context.getString(R.string.app_name))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL);

        Bitmap bm = ((BitmapDrawable)ContextCompat.getDrawable(this.context, R.drawable.app_icon)).getBitmap();
        builder.setLargeIcon(bm);
        builder.setSmallIcon(R.drawable.ic_notification);
    }

    /**
     * Lines are not tagged by chat, so all of them are dropped while only this chat's count goes.
     * Example: total 5 with 2 in this chat leaves 3; total 2 with 2 in this chat leaves 0.
     */
    public synchronized void clear(long chatId) {
        notificationManager.cancelAll();
        recentMessages.clear();
        int oldCount = messageCounts.get(chatId, 0);
        messageCounts.remove(chatId);
        if (totalMessageCount > oldCount)
            totalMessageCount -= oldCount;
        else
            totalMessageCount = 0;
        rebuildBuilder();
    }
    /**
     * Counts under chat id 0 and always opens the chat list. Empty or null text posts nothing.
     */
    public synchronized void show(Context context, String message) {
        if (!TextUtils.isEmpty(message)) {
            incrementMessageCount(0);
            setMainContentIntent(context);

            builder.setTicker(message);
            builder.setWhen(System.currentTimeMillis());
            showNotification(context, null, null, message);
        }
    }
    /**
     * Titles over 50 characters are cut to 50 plus "...". The push id is recorded only when
     * something was shown.
     */
    public synchronized void showGcmPush(Context context, String gcmMsgId, String title, String mucJid, String userJid) {
        if (!TextUtils.isEmpty(title)) {
            long chatId = ChatsUtils.getId(context,mucJid);
            if (title.length() > 50)
                title = title.substring(0, 50) + "...";
            incrementMessageCount(chatId);
            setMainContentIntent(context);
            builder.setTicker(title);
            builder.setWhen(System.currentTimeMillis());
            showNotification(context, mucJid, userJid, title);
            gcmNotifiedIds.add(gcmMsgId);
        }
    }
    /**
     * A chat id below 1 means the chat is unknown, and no notification is posted. jidParts[0] is
     * passed on as the jid and jidParts[1] as the domain.
     */
    public synchronized void show(Context context, String jid, String senderId, int chatType, long messageId) {
        Log.d(TAG, "jid : ", jid, "chatType : ", chatType, "messageId : ", messageId);

        String[] jidParts = XMPPHelper.splitJid(jid);

        long chatId = ChatsUtils.getId(context,jidParts[0]);
        Log.d(TAG, "chat_id : ", chatId);
        String address = null;
        String addressName = null;
        if (chatId >= 1) {
            address = ProfilesUtils.getDisplayName(context, jidParts[0]);
            if (TextUtils.isEmpty(address))
                address = unnamedContactText;
            addressName = address;
            // chat type 1 is a group chat
            if (ChatsContract.Chats.TYPE_MULTIPLE_USERS_CHAT == chatType) {
                address = ProfilesUtils.getDisplayName(context,senderId);
                String groupName = ProfilesUtils.getGroupName(context, jidParts[0]);
                if (!TextUtils.isEmpty(groupName))
                    address += "@" + groupName;
                addressName = address;
            }

            String title = getMessagePreview(messageId);
            if (!TextUtils.isEmpty(title))
                title = address + ": " + title;
            else title = null;

            // Must come before setChatContentIntent, which reads messageCounts.size() to choose
            // the screen to open.
            incrementMessageCount(chatId);
            setChatContentIntent(context, jidParts[0], jidParts[1], chatType, messageId);
            builder.setTicker(context.getString(R.string.action_message_from,addressName));
            builder.setWhen(System.currentTimeMillis());
            showNotification(context,jid,senderId,title);
        }
    }

    private void incrementMessageCount(long chatId) {
        int oldCount = messageCounts.get(chatId, 0);
        messageCounts.put(chatId, oldCount + 1);
        ++totalMessageCount;
        Log.d(TAG, "mMessageCounter : ", messageCounts, "mMessageCounter.size()", messageCounts.size());
    }

    private void setChatContentIntent(Context context,String address, String resource, int chatType,long messageId) {
        Intent intent = new Intent();
        // With exactly one conversation pending, the tap opens that chat directly. With several,
        // it opens the tab screen.
        if (1 == messageCounts.size()) {
            intent.setClass(context, ChatActivity.class);
            intent.putExtra("type",chatType);
            intent.putExtra("jid", address);
            intent.putExtra("domain", resource);
            intent.putExtra("source", "direct_message");
            if (messageId > 0)
                intent.putExtra("last_msg_id",messageId);
        } else {
            intent.setClass(context, TabFragmentActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 is shared with setMainContentIntent, so each call replaces the pending
        // intent set before it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,1,intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? PendingIntent.FLAG_CANCEL_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
    }

    private void setMainContentIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, TabFragmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("page_num", NavigationUtils.MainNavigation.chats.ordinal());
        PendingIntent pendingIntent = PendingIntent.getActivity(context,1,intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        ? PendingIntent.FLAG_CANCEL_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
    }

    /**
     * The line must be queued before the summary and style are built. A single message total shows
     * plain text with no inbox style.
     */
    private void showNotification(Context context, String chatId, String userId, String title) {
        recentMessages.addFirst(title);
        while (recentMessages.size() > 8)
            recentMessages.removeLast();
        String summaryText = getSummaryText(context, title);
        builder = builder.setContentText(summaryText);
        if (totalMessageCount > 1) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            String[] recentMessageArray = recentMessages.toArray(new String[0]);
            for (String line : recentMessageArray) {
                style.addLine(line);
            }
            builder = builder.setStyle(style.setSummaryText(summaryText));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        }
        applyAlerts(context,userId);
        // Fixed id 4097, so each call replaces the one notification instead of adding another.
        notificationManager.notify(4097, builder.build());
    }
    /**
     * With previews off, returns the generic text without querying. A missing row leaves type at
     * -1, which gives oneMessageText. Text bodies over 50 characters are cut to 50 plus "...".
     */
    private String getMessagePreview(long messageId) {
        String messagePreview = null;
        int type = -1;
        if (!prefs.showPreview)
            messagePreview = sentYouMessageText;
        else {
            Cursor cursor = contentResolver.query(ChatsContract.Messages.CONTENT_URI,
                    messageProjection, "_id=" + messageId, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    type = cursor.getInt(cursor
                            .getColumnIndexOrThrow("body_type"));
                    messagePreview = cursor.getString(cursor
                            .getColumnIndexOrThrow("body_text"));
                }
                cursor.close();
            }

            // body types: 0/1 text, 2 image, 4 audio, 21 animated icon, 23 sfx, 31 sticker
            switch (type) {
                case ChatsContract.Messages.TYPE_IMAGE: {
                    messagePreview = imageText;
                    break;
                }
                case ChatsContract.Messages.TYPE_VOICE_NOTE: {
                    messagePreview = audioText;
                    break;
                }
                case ChatsContract.Messages.TYPE_ANIMATE_ICON: {
                    messagePreview = animateIconText;
                    break;
                }
                case ChatsContract.Messages.TYPE_SFX: {
                    messagePreview = sfxText;
                    break;
                }
                case ChatsContract.Messages.TYPE_STICKER: {
                    messagePreview = stickerText;
                    break;
                }
                case ChatsContract.Messages.TYPE_TEXT:
                case ChatsContract.Messages.TYPE_PLAIN_TEXT: {
                    if (messagePreview.length() > 50)
                        messagePreview = messagePreview.substring(0, 50) + "...";
                    break;
                }
                default: {
                    messagePreview = oneMessageText;
                    break;
                }
            }
        }
        return messagePreview;
    }

    /**
     * Example: 5 messages over 2 chats use the conversations format with (5, 2). 3 messages in one
     * chat use the new-messages format with 3. A single message keeps its preview, or the
     * one-message text if the preview is empty.
     */
    private String getSummaryText(Context context, String messagePreview) {
        String summaryText = messagePreview;
        if (messageCounts.size() > 1)
            summaryText = context.getString(
                    R.string.notification_n_messages_n_conversations_format,
                    totalMessageCount, messageCounts.size());
        else if (totalMessageCount > 1)
            summaryText = context.getString(R.string.notification_n_new_messages_format, totalMessageCount);
        else if (TextUtils.isEmpty(messagePreview))
            summaryText = context.getString(R.string.notification_1_message);
        return summaryText;
    }

    /**
     * Sound plays at most once per 1000 ms and vibration at most once per 2000 ms. Example: with
     * alerts at t=0 and t=1500, the second alert sounds but does not vibrate. The final
     * setDefaults replaces the DEFAULT_ALL set on the builder.
     */
    private void applyAlerts(final Context context,final String userId) {
        int defaults = 0;
        final long now = System.currentTimeMillis();
        final boolean         playSound = now >= lastSoundTime;
        if (playSound)
            lastSoundTime = now + 1000;

        int vibrateMode = prefs.oneToOneVibrate;
        final int             light = prefs.oneToOneLEDnotify;

        // If we've vibrated recently, skip vibration for this alert
        if (now < lastVibrateTime) {
            vibrateMode = 0;
        } else {
            // Schedule this vibrate so we don't double-vibrate for contiguous conversations
            lastVibrateTime = now + 2000;
        }

        // vibrate modes: 0 none, 1 system setting, 2 short, 3 long
        switch (vibrateMode) {
            case 0:
                builder.setVibrate(noVibratePattern);
                break;
            case 3:
                builder.setVibrate(longVibratePattern);
                break;
            case 2:
                builder.setVibrate(shortVibratePattern);
                break;
            // Mode 1 clears any explicit pattern and uses the system vibration only when the
            // device's notification vibrate setting allows it.
            case 1: {
                builder.setVibrate(null);
                if (shouldVibrateOnRing(context)) {
                    defaults |= NotificationCompat.DEFAULT_VIBRATE;
                }
            } break;
        }

        @ColorInt
        int color = ledColor;
        // Blinks 1000 ms on and 3000 ms off, only when the LED pref is non-zero.
        if ((light != 0) && (color != 0)) {
            builder.setLights(color, 1000, 3000);
        }

        // Ringtone
        if (playSound) {
            defaults |= NotificationCompat.DEFAULT_SOUND;
        }
        builder.setDefaults(defaults);
    }

    /**
     * ON always vibrates. ONLY_SILENT vibrates only in ringer vibrate mode. Any other setting does
     * not vibrate.
     */
    private boolean shouldVibrateOnRing(Context context) {
        boolean shouldVibrate = false;
        AudioManager avm = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        Log.d(TAG, "ringer mode=", avm.getRingerMode());

        int vibrationSetting = avm.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);

        Log.d(TAG, "vibrationSetting mode=", vibrationSetting);

        switch (vibrationSetting) {
            case AudioManager.VIBRATE_SETTING_ON:
                shouldVibrate = true;
                break;
            case AudioManager.VIBRATE_SETTING_ONLY_SILENT:
                shouldVibrate = avm.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;
                break;
            default:
                shouldVibrate = false;
                break;
        }
        return shouldVibrate;
    }

    public boolean alreadyNotifyClientbyGcm(String googleMessageId) {
        return gcmNotifiedIds.contains(googleMessageId);
    }

    public void onLanguageChange(){
        Context context = MainApplication.getInstance();
        imageText = context.getString(R.string.message_type_sent_you_image);
        audioText = context.getString(R.string.message_type_sent_you_audio);
        animateIconText = context.getString(R.string.message_type_sent_you_animate_icon);
        sfxText = context.getString(R.string.message_type_sent_you_sfx);
        oneMessageText = context.getString(R.string.message_notify_one_message);
        stickerText = context.getString(R.string.message_type_sent_you_sticker);
    }
}
