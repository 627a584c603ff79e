/*
 * Turns the alarm broadcast set by MaintainServices into an ACTION_UPLOAD_STAT start of that
 * service, which closes the daily upload loop; it ignores any other action.
 */
package com.dalmemex.service.maintain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class ScheduleTaskReceiver extends BroadcastReceiver {
    public static final String ACTION_COMPLETE_SCHEDULE = "com.dalmemex.receiver.action.complete_schedule";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action) && ACTION_COMPLETE_SCHEDULE.equals(action)) {
                Intent startIntent = new Intent(context, MaintainServices.class);
                startIntent.setAction(MaintainServices.ACTION_UPLOAD_STAT);
                // The data URI carries this receiver's class name, which MaintainServices only
                // logs as the intent's origin.
                startIntent.setData(Uri.parse(getClass().getName()));
                context.startService(startIntent);
            }
        }
    }
}
