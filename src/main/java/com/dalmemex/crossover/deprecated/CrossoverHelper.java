/*
 * Routes profile-data filling by company: fillData creates a new ZTE instance for the ZTE constant
 * and passes it the item, and does nothing for any other value, including null.
 */
package com.dalmemex.crossover.deprecated;

import android.content.Context;

import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.crossover.zte.deprecated.ZTE;
import com.dalmemex.service.xmpp.ChatServiceCallback;

import org.jivesoftware.smack.packet.Message;

/**
 * The helper class for crossover.
 */
public class CrossoverHelper {
	public static final String TAG = "CrossoverHelper";

	public static void fillData(Context ctx, Company company,
			ProfileItem profileItem) {
		if (Company.ZTE.equals(company)) {
			ZTE zte = new ZTE();
			// The returned item is ignored, so only changes made to the passed profileItem take
			// effect.
			zte.fillProfileData(ctx, profileItem);
		}
	}

	public static synchronized void doProcessPromotionMessage(Context context,
			Message message, ChatServiceCallback serviceCallback) {
	}

	public enum Company {
		ZTE
	}
}
