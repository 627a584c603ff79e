/*
 * Base Android service for the chat. It returns no binder, asks to be restarted after being killed
 * and loads the shared Prefs on create. Subclasses call notifyClient for an incoming message,
 * which shows a notification, refreshes the launcher badge and shows a popup, in that order.
 */
package com.dalmemex.service.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.util.LauncherBadgeUtils;
import com.dalmemex.util.Prefs;

public abstract class GenericService extends Service {
    protected static int SERVICE_NOTIFICATION = 1;

    protected Prefs mConfig;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns null, so bound clients get no interface.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // mConfig is null until onCreate runs.
        mConfig = MainApplication.getInstance().getConfig();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service after it is killed, possibly calling
        // this again with a null intent.
        return START_STICKY;
    }

    protected void notifyClient(String from, String senderId, int chatType, long messageId) {

        // show notification
        NotificationWorker.getInstance().show(this, from, senderId, chatType, messageId);
        updateLauncherBadge();

        // show popup
        PopupWorker.getInstance().show(this, from, senderId, chatType, messageId);

    }

    public void clearAllNotification() {
        // Reset previous notification history
        NotificationWorker.getInstance().reset();
    }

    public void clearNotification(long chatId) {
        // Reset previous notification history
        NotificationWorker.getInstance().clear(chatId);
    }

    public void updateLauncherBadge() {
        // The badge changes only when this check is true and is otherwise left as is; its count is
        // the total of unread chats.
        if (MainApplication.getInstance().isApplicationSentToBackgroundWithOutPopup()) {
            int unreadCount = ChatsUtils.getAllUnreadChatsCount(getApplicationContext());
            LauncherBadgeUtils.setBadge(getApplicationContext(), unreadCount);
        }
    }

}
