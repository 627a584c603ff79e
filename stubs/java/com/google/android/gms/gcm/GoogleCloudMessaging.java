// Stand-in for Play services' com.google.android.gms.gcm.GoogleCloudMessaging (not the library).
// Push is a service that is not rebuilt: nothing arrives from outside. deliver() hands a message
// to the app's own GCM receiver the way a push would arrive.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class GoogleCloudMessaging {
	public static final String INSTANCE_ID_SCOPE = "GCM";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	/** The app's newer service names the plain message type this way. */
	public static final String MESSAGE_TYPE_GCM = MESSAGE_TYPE_MESSAGE;
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_MESSAGE_TYPE = "message_type";

	private static GoogleCloudMessaging instance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/** The type of a received push intent (a plain message when it names none), or null for other intents. */
	public String getMessageType(Intent intent) {
		if (!ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	/** Broadcasts a push message with the given data to this app's receivers of the GCM receive action. */
	public static void deliver(Context context, Bundle data) {
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtras(data);
		context.sendBroadcast(intent);
	}
}
