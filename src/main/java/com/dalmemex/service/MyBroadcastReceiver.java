/*
 * Tracks the active network type across connectivity broadcasts and tells the chat service to
 * disconnect or reconnect when connectivity is lost or regained. It also stops the service on
 * device shutdown. lastNetworkType is a static shared by every instance; initNetworkStatus seeds
 * it from the current state so the first broadcast compares against the real network. For a valid
 * user, each connectivity broadcast also refreshes the DNS resolver on a background thread before
 * choosing the action to send.
 */
package com.dalmemex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.service.xmpp.ChatService;
import com.dalmemex.util.GcmUtils;
import com.dalmemex.util.Log;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

public class MyBroadcastReceiver extends BroadcastReceiver {
	/**
	 * ConnectivityManager type of the last connected network, or -1 when none is known.
	 */
	private static int lastNetworkType = -1;

	public static void initNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		Log.i("CS Broadcast", "MyBroadcastReceiver.Init: ACTIVE NetworkInfo: ", info != null ? info.toString() : "NONE");
		lastNetworkType = -1;
		// A network that exists but is not connected counts as none.
		if(info != null && info.isConnected()) lastNetworkType = info.getType();
		if(lastNetworkType == -1)
			Log.i("CS Broadcast", "MyBroadcastReceiver.Init: No active Network.");
	}
		
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.v("CS Broadcast", "MyBroadcastReceiver.onReceive( ", action, " )");
		if(action.equals("android.intent.action.ACTION_SHUTDOWN")){
			Log.i("CS Broadcast", "MyBroadcastReceiver: Device shut down.  Stopping ChatService...");
			Intent i = new Intent(context, ChatService.class);
			context.stopService(i);
		} else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			Log.i("CS Broadcast", "MyBroadcastReceiver: Connectivity changed...");
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			Log.i("CS Broadcast", "ACTIVE NetworkInfo: ", info != null ? info.toString() : "NONE");
			Log.i("CS Broadcast", "lastNetworkType: ", lastNetworkType);
			Log.i("CS Broadcast", "currentNetworkType: ", info != null ? info.getType() : "NONE");
			// Users without a valid account get no DNS refresh and no service intent.
			if (AccountManager.getInstance().isValidUser()) {
				// refresh the DNS resolver configuration in the background
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Re-reading the resolver config after a network switch lets later DNS
						// lookups use the new network's servers; it runs on its own thread so
						// onReceive returns without waiting.
						ResolverConfig.refresh();
						Lookup.refreshDefault();//update lookup default config
					}
				}).start();
				// start chat service
				Intent i = new Intent(context, ChatService.class);
				i.setData(Uri.parse(getClass().getName()));
				boolean currentConnectivityIsUp = info != null && info.isConnected();
				boolean previousConnectivityWasUp = lastNetworkType != -1;
				// Connectivity was up before and is down now, so the old type is forgotten and the
				// service is asked to disconnect.
				if(previousConnectivityWasUp && !currentConnectivityIsUp) {
					Log.e("CS Broadcast", "Network status changed - we got NO internet connectivity now...");
					Log.e("CS Broadcast", "Tell ChatService that there is no internet connection (and disconnect the service)");
					lastNetworkType = -1;
					i.setAction("COM.DALMEMEX.CHATSERVICE.DISCONNECT");
				} else if (currentConnectivityIsUp && info.getType() != lastNetworkType) {
					// With the app in the background and GCM available, the reconnect is skipped
					// and lastNetworkType is left unchanged, so the next broadcast on this network
					// still counts as a change.
					if(MainApplication.getInstance().isApplicationSentToBackgroundWithOutPopup()
							&& GcmUtils.isGcmEnableDevice(MainApplication.getInstance())) {
						Log.d("CS Broadcast", "this device used gcm no need to reconnect");
						return;
					}
					Log.e("CS Broadcast", "Network status changed - we got internet connectivity");
					Log.e("CS Broadcast", "Tell ChatService that the connectivity is back! Now should resume and create a smackable");
					lastNetworkType = info.getType();
					Log.i("CS Broadcast", "currentNetworkType: ", lastNetworkType);
					i.setAction("COM.DALMEMEX.CHATSERVICE.RECONNECT");
				} else {
					if (!currentConnectivityIsUp || info.getType() == lastNetworkType) {
						return;
					}
					Log.e("CS Broadcast", "Network status changed - we got internet connectivity");
					Log.e("CS Broadcast", "Tell ChatService that the connectivity is still going one, send a ping!");
					Log.i("CS Broadcast", "currentNetworkType: ", lastNetworkType);
					i.setAction("COM.DALMEMEX.CHATSERVICE.PING");
				}
				context.startService(i);
			}
		}
	}
}
