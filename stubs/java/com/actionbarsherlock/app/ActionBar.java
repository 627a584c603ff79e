// Stand-in for ActionBarSherlock's com.actionbarsherlock.app.ActionBar (not the library): wraps
// AppCompat's action bar.
package com.actionbarsherlock.app;

import android.view.View;

public class ActionBar {
	final android.support.v7.app.ActionBar bar;

	ActionBar(android.support.v7.app.ActionBar bar) {
		this.bar = bar;
	}

	/** Wraps a bar (null, for a window without one, stays null). */
	static ActionBar wrap(android.support.v7.app.ActionBar bar) {
		return bar == null ? null : new ActionBar(bar);
	}

	public void setDisplayHomeAsUpEnabled(boolean enabled) {
		bar.setDisplayHomeAsUpEnabled(enabled);
	}

	public void setHomeButtonEnabled(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	public void setDisplayShowTitleEnabled(boolean enabled) {
		bar.setDisplayShowTitleEnabled(enabled);
	}

	public void setDisplayShowCustomEnabled(boolean enabled) {
		bar.setDisplayShowCustomEnabled(enabled);
	}

	public void setTitle(CharSequence title) {
		bar.setTitle(title);
	}

	public void setTitle(int resId) {
		bar.setTitle(resId);
	}

	public void setCustomView(int resId) {
		bar.setCustomView(resId);
	}

	public View getCustomView() {
		return bar.getCustomView();
	}

	public void hide() {
		bar.hide();
	}

	public static class LayoutParams extends android.support.v7.app.ActionBar.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
