/*
 * Wraps a single NotificationSetting so Gson serializes it under the "notification" key, and the
 * constructor's third argument becomes the group flag.
 */
package com.dalmemex.client.model.request.notifaction;

import com.google.gson.annotations.SerializedName;

/**
 * Model Class
 */

@Deprecated
public class ChatSetting {

    @SerializedName("notification")
    NotificationSetting notificationSetting;


    public ChatSetting(boolean preview, boolean push, boolean lang) {
        notificationSetting = new NotificationSetting(preview, push, lang);
    }

    public NotificationSetting getNotificationSetting() {
        return notificationSetting;
    }

}
