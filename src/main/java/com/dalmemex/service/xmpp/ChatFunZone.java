/*
 * Holds the drawable and string resource ids for the fun-zone profile as mutable statics set at
 * class load. init re-assigns the same three ids when Helper.getChannelId returns "040401" and
 * leaves them unchanged otherwise.
 */
package com.dalmemex.service.xmpp;

import android.content.Context;

import com.dalmemex.R;
import com.dalmemex.util.Helper;

public class ChatFunZone {

    public static int profile_icon = R.drawable.ic_fun_zone_profile;
    public static int profile_name = R.string.fun_zone_profile_name;
    public static int welcome_msg = R.string.fun_zone_welcome_message;

    public static void init(Context context) {
        if ("040401".equals(Helper.getChannelId(context))) {
            profile_icon = R.drawable.ic_fun_zone_profile;
            profile_name = R.string.fun_zone_profile_name;
            welcome_msg = R.string.fun_zone_welcome_message;
        }
    }
}
