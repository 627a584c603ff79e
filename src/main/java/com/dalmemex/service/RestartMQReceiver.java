/*
 * Handles the RESTART_NEWS_SERVICES broadcast by starting NewsFeedService with the action
 * "restart". Any other action is logged and ignored.
 */
package com.dalmemex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmemex.service.news.NewsFeedService;
import com.dalmemex.util.Log;

public class RestartMQReceiver extends BroadcastReceiver {
	private final String tag = "RestartMQReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

		Log.d(tag, "receive an action = ", intent.getAction());
		
		if(intent != null) {
			if(AppAction.RESTART_NEWS_SERVICES.equals(intent.getAction())){
				Intent mqService = new Intent(context, NewsFeedService.class);
				mqService.setAction("restart");
				// Setting the package keeps the service intent inside this application.
				mqService.setPackage(context.getPackageName());
				context.startService(mqService);
			}
		}

    }
}
