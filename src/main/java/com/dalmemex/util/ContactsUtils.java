/*
 * Holds one contact's icon, id, number and name, and tests a search keyword against the start of
 * the number or anywhere in the name.
 */
package com.dalmemex.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;

public class ContactsUtils {
	public static class ContactData {
		public int icon;
		public int id;
		public String number;
		public String name;
		
		@SuppressLint("DefaultLocale")
		public boolean match(final String keyword) {
			if(TextUtils.isEmpty(keyword)) return false;
			
			if(!TextUtils.isEmpty(number) && number.startsWith(keyword)) return true;
			
			// Only the name is lower-cased; the keyword is compared exactly as given.
			if(!TextUtils.isEmpty(name) && name.toLowerCase().contains(keyword)) return true;
			
			return false;
		}
	}
}
