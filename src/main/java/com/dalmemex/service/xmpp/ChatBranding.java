/*
 * Holds the resource IDs for the icon, display name and welcome message shown on the chat's admin
 * profile, chosen by the device's channel ID. A static block sets the default set of three, and
 * init replaces all three together when the channel ID matches one of its branches. Callers read
 * the public fields after init; before init, or for a channel with no branch, the values already
 * set stay in place.
 */
package com.dalmemex.service.xmpp;

import android.content.Context;

import com.dalmemex.R;
import com.dalmemex.util.Helper;

public class ChatBranding {

    /**
     * These are resource IDs, not the values themselves; a reader resolves them through a Context.
     */
    public static int profile_icon;
    public static int profile_name;
    public static int welcome_msg;

    static {
        profile_icon = R.drawable.admin_icon;
        profile_name = R.string.admin_name;
        welcome_msg = R.string.chat_announce_wellcome_msg;
    }

    /**
     * Each branch calls equals on the literal, so a null channel ID matches no branch instead of
     * throwing. With no match, the three fields keep what they held, which is the defaults unless
     * an earlier call changed them.
     */
    public static void init(Context context) {
        String channelId = Helper.getChannelId(context);
        // This branch assigns the same values as the static block, so this channel looks the same
        // as an unmatched one.
        if ("040401".equals(channelId)) {
            profile_icon = R.drawable.admin_icon;
            profile_name = R.string.admin_name;
            welcome_msg = R.string.chat_announce_wellcome_msg;
        } else if ("060002".equals(channelId)) {
            profile_icon = R.drawable.zte_icon;
            profile_name = R.string.zte_admin_name;
            welcome_msg = R.string.chat_announce_wellcome_msg_zte;
        } else if ("060003".equals(channelId)) {
            profile_icon = R.drawable.tcl_icon;
            profile_name = R.string.tcl_admin_name;
            welcome_msg = R.string.chat_announce_wellcome_msg_tcl;
        } else if ("019003".equals(channelId)) {
            profile_icon = R.drawable.tcl_icon;
            profile_name = R.string.tcl_admin_name;
            welcome_msg = R.string.chat_announce_wellcome_msg_tcl;
        } else if ("060005".equals(channelId)) {
            profile_icon = R.drawable.intex_icon;
            profile_name = R.string.intex_admin_name;
            welcome_msg = R.string.chat_announce_wellcome_msg;
        } else if ("060006".equals(channelId)) {
            profile_icon = R.drawable.maxx_icon;
            profile_name = R.string.maxx_admin_name;
            welcome_msg = R.string.chat_announce_wellcome_msg;
        } else if ("060008".equals(channelId)) {
            profile_icon = R.drawable.onida_icon;
            profile_name = R.string.onida_admin_name;
            welcome_msg = R.string.chat_announce_wellcome_msg;
        } else if ("060009".equals(channelId)) {
            profile_icon = R.drawable.videocon_icon;
            profile_name = R.string.videocon_admin_name;
            welcome_msg = R.string.chat_announce_wellcome_msg;
        } else if ("060010".equals(channelId)) {
            profile_icon = R.drawable.iball_icon;
            profile_name = R.string.iball_admin_name;
            welcome_msg = R.string.chat_announce_wellcome_msg;
        } else if ("060011".equals(channelId)) {
            profile_icon = R.drawable.celkon_icon;
            profile_name = R.string.celkon_admin_name;
            welcome_msg = R.string.chat_announce_wellcome_msg;
        } else if ("018001".equals(channelId)) {
            profile_icon = R.drawable.fly_icon;
            profile_name = R.string.fly_admin_name;
            welcome_msg = R.string.chat_announce_wellcome_msg;
        } else if ("019022".equals(channelId)) {
            profile_icon = R.drawable.tcl_icon;
            profile_name = R.string.tcl_admin_name;
            welcome_msg = R.string.chat_announce_wellcome_msg_tcl;
        }
    }

}
