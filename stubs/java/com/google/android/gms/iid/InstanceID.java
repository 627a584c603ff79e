// Stand-in for Play services' com.google.android.gms.iid.InstanceID (not the library): tokens are
// made locally and kept in the app's preferences until deleted; no server is asked.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
	private static InstanceID instance;
	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getSharedPreferences("stand_in_instance_id", Context.MODE_PRIVATE);
	}

	public static synchronized InstanceID getInstance(Context context) {
		if (instance == null) {
			instance = new InstanceID(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		String key = authorizedEntity + "|" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(key, token).apply();
		}
		return token;
	}

	public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
		prefs.edit().remove(authorizedEntity + "|" + scope).apply();
	}
}
