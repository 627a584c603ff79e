/*
 * Re-initialises the XMPP time utility when the system clock is changed, to refresh server time
 * against the new device time.
 */
package com.dalmemex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmemex.service.xmpp.XmppTimeUtils;
import com.dalmemex.util.Log;

public class TimeChangedReceiver extends BroadcastReceiver {
	private final String tag = "TimeChangedReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(tag, "receive an action = ", action);
		// Both the framework constant and the literal action name are accepted; any other action
		// is ignored.
		if (action.equals(Intent.ACTION_TIME_CHANGED)
				|| action.equals("android.intent.action.ACTION_TIME_CHANGED")) {
			Log.d(tag, "start refresh server time");
			XmppTimeUtils.getInstance().init();
		}
	}
}
