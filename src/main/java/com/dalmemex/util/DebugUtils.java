/*
 * Logs, at debug level under the given tag, each string or each profile's phone number, one line
 * per list element.
 */
package com.dalmemex.util;

import com.dalmemex.client.controller.ProfileItem;

import java.util.List;

public class DebugUtils {
	
	public static void loopStringData(final String tag, List<String> data) {
		for(String value : data) {
			Log.d(tag, "loopStringData " + tag + "data = " + value);
		}
	}
	
	public static void loopProfileData(final String tag, List<ProfileItem> dataList) {
		for(ProfileItem data : dataList) {
			// getPhoneNumber is called on every element, so a null element throws.
			Log.d(tag, "loopProfileData " + tag + "data phone number = " + data.getPhoneNumber());
		}
	}

}
