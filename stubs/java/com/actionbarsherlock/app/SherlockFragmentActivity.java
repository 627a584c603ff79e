// Stand-in for ActionBarSherlock's SherlockFragmentActivity (not the library): a support
// FragmentActivity whose action bar is AppCompat's, through an AppCompatDelegate (an AppCompat
// theme is needed), and whose menu callbacks take the Sherlock Menu and MenuItem wrappers.
package com.actionbarsherlock.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class SherlockFragmentActivity extends FragmentActivity {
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

	public MenuInflater getSupportMenuInflater() {
		return new MenuInflater(getMenuInflater());
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return onCreateOptionsMenu(new Menu(menu));
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return onPrepareOptionsMenu(new Menu(menu));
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
	protected void onStart() {
		super.onStart();
		delegate().onStart();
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
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		delegate().onSaveInstanceState(outState);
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
	public <T extends View> T findViewById(int id) {
		return delegate().findViewById(id);
	}

	@Override
	public void invalidateOptionsMenu() {
		delegate().invalidateOptionsMenu();
	}
}
