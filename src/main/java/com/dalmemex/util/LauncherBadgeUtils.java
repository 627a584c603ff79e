package com.dalmemex.util;

import android.content.Context;
import android.content.Intent;

/**
 * Shows the unread count on the launcher icon through the badge broadcast that launchers
 * supporting badges listen to; others ignore it.
 */
public class LauncherBadgeUtils {

    public static void setBadge(Context context, int count) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launcher == null || launcher.getComponent() == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", Math.max(count, 0));
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getComponent().getClassName());
        context.sendBroadcast(intent);
    }

    public static void clearBadge(Context context) {
        setBadge(context, 0);
    }
}
