/*
 * Refreshes locale-dependent state when the system language changes: country data, notification
 * language and date formatting are reinitialised in that order, all on the broadcast thread.
 */
package com.dalmemex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmemex.service.xmpp.NotificationWorker;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyDateUtils;

public class LocaleChangedReceiver extends BroadcastReceiver {
	private final String tag = "LocaleChangedReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(tag, "receive an action = ", action);
		// Any other action is logged and ignored.
		if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
			Log.d(tag, "locale changed, start refresh language");
			CountryUtils.init(context);
			NotificationWorker.getInstance().onLanguageChange();
			MyDateUtils.update(context);
		}
	}
}
