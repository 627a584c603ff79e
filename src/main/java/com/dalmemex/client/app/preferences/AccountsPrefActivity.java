/*
 * Builds a settings screen that lists each visible account as a clickable entry, followed by one
 * entry for adding an account. onCreate sets up the action bar and a single accounts category,
 * then refreshAccounts fills it. onResume calls refreshAccounts again, so names, icons and numbers
 * changed elsewhere show up when the user comes back. Each account entry hands its uuid to an
 * AccountClickListener, and the add entry gets an AddAccountClickListener.
 */
package com.dalmemex.client.app.preferences;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dalmemex.R;
import com.dalmemex.client.controller.ContactManager;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.util.EmojiUtils;

import unnamed.AccountClickListener;
import unnamed.AddAccountClickListener;

public class AccountsPrefActivity extends SherlockPreferenceActivity {
	private PreferenceCategory accountsCategory;
	private int paddingPx;
	private String profileUuid;
	private static final String placeholder = null;
	
	public static String getPlaceholder() {
		return placeholder;
	}

	public static String getProfileUuid(AccountsPrefActivity accountsPrefActivity) {
		return accountsPrefActivity.profileUuid;
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// init ActionBar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		PreferenceManager preferenceManager = getPreferenceManager();
		PreferenceScreen preferenceScreen = preferenceManager.createPreferenceScreen(this);
		
		// init categories
		accountsCategory = new PreferenceCategory(this);
		accountsCategory.setTitle(R.string.accounts_category);
		preferenceScreen.addPreference(accountsCategory);
		// The category has to be on the screen before refreshAccounts adds entries to it.
		this.setPreferenceScreen(preferenceScreen);
		
		// init measurement
		paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, this.getResources().getDisplayMetrics());
		
		refreshAccounts();
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
		
		refreshAccounts();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		// Both the platform home id and the library's home id mean Up; after going back, the item
		// still reaches the superclass.
		case android.R.id.home:
		case R.id.action_bar_home:
			onBackPressed();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	@SuppressLint("NewApi")
	private void refreshAccounts() {
		// Old entries are removed first. refreshAccounts runs from both onCreate and onResume, so
		// the list is built twice on first show, and this keeps the entries from doubling.
		this.accountsCategory.removeAll();
		
		PreferenceManager preferenceManager = getPreferenceManager();
		PreferenceScreen preferenceScreen = preferenceManager.createPreferenceScreen(this);
		
		// There is one entry per uuid, in the order AccountsUtils returns them; an empty list
		// leaves only the add entry.
		for (String uuid : AccountsUtils.getVisibleAccountUuids(this)) {
			String name = AccountsUtils.getProfileName(this, uuid);
			
			preferenceScreen = preferenceManager.createPreferenceScreen(this);
			
			// The title is set only when emoji parsing gives a result; otherwise the entry has no
			// title.
			SpannableStringBuilder ssb = EmojiUtils.parse(name, true);
			if (ssb != null) {
				preferenceScreen.setTitle(ssb);
			}
			
			// setIcon exists only from Honeycomb on, so older devices show the entries without
			// icons.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The icon is chosen in order: a stored thumbnail first. Failing that, when the
				// name is non-empty and starts with a non-emoji character, ProfileManager draws
				// the name's text into a drawable. Otherwise the default account icon is used. For
				// example, a name starting with an emoji and no thumbnail gets the default icon.
				Bitmap thumbnail = AccountsUtils.getThumbnail(this, uuid);
				
				if (thumbnail != null) {
					BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), thumbnail);
					
					preferenceScreen.setIcon(bitmapDrawable);
				} else if (!TextUtils.isEmpty(name) && EmojiUtils.isNotEmojiCharacter(name.charAt(0))) {
					preferenceScreen.setIcon(ProfileManager.drawTextToDrawable(this, name, uuid, false));
				} else {
					preferenceScreen.setIcon(R.drawable.ic_default_account);
				}
			}
			
			String subtitle = ContactManager.getPhoneNumberByUuid(uuid);
			preferenceScreen.setSummary(subtitle);
			
			preferenceScreen.setOnPreferenceClickListener(new AccountClickListener(this, uuid));
			
			this.accountsCategory.addPreference(preferenceScreen);
		}
		
		// 'add new account' item
		preferenceScreen = preferenceManager.createPreferenceScreen(this);
		
		preferenceScreen.setTitle(getString(R.string.accounts_add_title));
		preferenceScreen.setSummary(getString(R.string.accounts_add_summary));
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			preferenceScreen.setIcon(R.drawable.ic_pref_add);
		}
		
		// The add entry passes null where the account entries pass a uuid.
		preferenceScreen.setOnPreferenceClickListener(new AddAccountClickListener(this, null));
		
		this.accountsCategory.addPreference(preferenceScreen);
	}	
}
