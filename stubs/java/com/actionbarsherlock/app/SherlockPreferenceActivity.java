// Stand-in for ActionBarSherlock's SherlockPreferenceActivity (not the library): a
// PreferenceActivity with AppCompat's action bar through an AppCompatDelegate (an AppCompat theme
// is needed), whose item callback takes the Sherlock MenuItem wrapper.
package com.actionbarsherlock.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.MenuItem;

public class SherlockPreferenceActivity extends PreferenceActivity {
	private AppCompatDelegate delegate;

	private AppCompatDelegate delegate() {
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}

	public ActionBar getSupportActionBar() {
		return ActionBar.wrap(delegate().getSupportActionBar());
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(MenuItem.wrap(item));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		delegate().installViewFactory();
		delegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		delegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		delegate().onPostResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		delegate().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		delegate().onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		delegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		delegate().setTitle(title);
	}

	@Override
	public android.view.MenuInflater getMenuInflater() {
		return delegate().getMenuInflater();
	}

	@Override
	public void setContentView(int layoutResID) {
		delegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		delegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		delegate().setContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		delegate().addContentView(view, params);
	}

	@Override
	public void invalidateOptionsMenu() {
		delegate().invalidateOptionsMenu();
	}
}
