/*
 * Holds the resource ids that present the news contact (name, icon and welcome text) as mutable
 * statics. Code that reads them gets the channel-specific values only after init has run.
 */
package com.dalmemex.service.news;

import android.content.Context;

import com.dalmemex.R;

import com.dalmemex.util.Helper;

public class ChatNews {
    public static int profile_name = R.string.news;
    public static int profile_icon = R.drawable.logo;

    public static int welcome_msg = R.string.news_welcomer_msg_content;

    // Channel "040401" builds show a different news profile name
    public static void init(Context context) {
        String channelId = Helper.getChannelId(context);
        // The literal is compared first, so a null channel id simply keeps the defaults.
        if ("040401".equals(channelId)) {
            profile_name = R.string.news_asia;
            profile_icon = R.drawable.logo;
            welcome_msg = R.string.news_welcomer_msg_content;
        }
    }
}
