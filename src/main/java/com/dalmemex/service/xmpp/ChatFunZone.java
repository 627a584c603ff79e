package com.dalmemex.service.xmpp;

import android.content.Context;

import com.dalmemex.util.Helper;

public class ChatFunZone {

    public static int profile_icon = 2130837736;
    public static int profile_name = 2131165549;
    public static int welcome_msg = 2131165618;

    /**
     * The resource ids are reassigned only when the channel id is "040401". Any other channel
     * keeps the field initialisers.
     */
    public static void init(Context context) {
        if ("040401".equals(Helper.getChannelId(context))) {
            profile_icon = 2130837736;
            profile_name = 2131165549;
            welcome_msg = 2131165618;
        }
    }
}
