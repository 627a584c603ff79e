package com.dalmemex.client.app.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dalmemex.R;

/**
 * The lobby's settings: one entry for each settings screen (accounts, chats, notifications,
 * privacy, about), each opening its screen.
 */
public class PreferenceActivity extends SherlockPreferenceActivity {
	private static final Class<?>[] SCREENS = { AccountsPrefActivity.class, ChatsPrefActivity.class,
			NotificationsPrefActivity.class, PrivacyPrefActivity.class, AboutActivity.class };
	private static final int[] TITLES = { R.string.accounts_category, R.string.lobby_chats_settings,
			R.string.pref_notifications_title, R.string.lobby_privacy_settings, R.string.about_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		for (int i = 0; i < SCREENS.length; i++) {
			PreferenceScreen entry = getPreferenceManager().createPreferenceScreen(this);
			entry.setTitle(TITLES[i]);
			entry.setIntent(new Intent(this, SCREENS[i]));
			root.addPreference(entry);
		}
		setPreferenceScreen(root);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(menuItem);
	}
}
