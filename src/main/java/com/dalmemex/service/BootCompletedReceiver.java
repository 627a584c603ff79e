/*
 * Records that the device has booted, and on later connectivity changes starts the chat service
 * for a valid user only if a boot has been recorded. The flag lives both in a static field and in
 * private shared preferences, so it survives a process restart between the boot broadcast and a
 * connectivity broadcast.
 */
package com.dalmemex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.service.xmpp.ChatService;
import com.dalmemex.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {
	private final String tag = "BootCompletedReceiver";
	/**
	 * Fast in-process copy of the flag; it resets whenever the process restarts, which is why the
	 * preference is also checked.
	 */
	private static boolean bootCompleted = false;
	private final String quickBootAction = "android.intent.action.QUICKBOOT_POWERON";
	private static final String PREFS_NAME = "BootCompletedReceiver";
	private static final String KEY_BOOT_COMPLETED = "bootCompleted";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(tag, action);

		// when the phone boot completed.
		if (Intent.ACTION_BOOT_COMPLETED
				.equalsIgnoreCase(action) || action.equalsIgnoreCase(quickBootAction)) {
			// connectivity changes only start the chat service once a boot has been seen
			bootCompleted = true;
			// apply writes asynchronously; the static field covers reads in the same process
			// before the write lands.
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
					.putBoolean(KEY_BOOT_COMPLETED, true).apply();
		}else if(action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)){
			if(bootCompleted || context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
					.getBoolean(KEY_BOOT_COMPLETED, false)){
				startChatService(context);
			}else {
				Log.d(tag,"action = ", ConnectivityManager.CONNECTIVITY_ACTION," Ignore not first time+ bootcopelete");
			}
		}

	}

	private void startChatService(Context context) {
		// Only a valid account gets the service started; otherwise the broadcast has no effect.
		if(AccountManager.getInstance().isValidUser()){
			// start chat service
			Intent i = new Intent(context, ChatService.class);
			i.setAction("COM.DALMEMEX.CHATSERVICE");
			// The data URI is this receiver's fully qualified class name,
			// com.dalmemex.service.BootCompletedReceiver.
			i.setData(Uri.parse(getClass().getName()));
			context.startService(i);
		}
	}

}
