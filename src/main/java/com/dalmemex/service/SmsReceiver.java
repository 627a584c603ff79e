/*
 * Logs each received broadcast Intent and takes no other action.
 */
package com.dalmemex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmemex.util.Log;

public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getAction();
		Log.d("SmsReceiver", "onReceiver(", intent, ")");

	}
}
