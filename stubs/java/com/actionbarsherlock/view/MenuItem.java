// Stand-in for ActionBarSherlock's com.actionbarsherlock.view.MenuItem (not the library): wraps a
// platform or AppCompat menu item.
package com.actionbarsherlock.view;

import android.view.View;

public class MenuItem {
	final android.view.MenuItem item;

	MenuItem(android.view.MenuItem item) {
		this.item = item;
	}

	/** Wraps an item (null stays null). */
	public static MenuItem wrap(android.view.MenuItem item) {
		return item == null ? null : new MenuItem(item);
	}

	public int getItemId() {
		return item.getItemId();
	}

	public View getActionView() {
		return item.getActionView();
	}

	public MenuItem setActionView(View view) {
		item.setActionView(view);
		return this;
	}

	public MenuItem setTitle(int title) {
		item.setTitle(title);
		return this;
	}

	public boolean collapseActionView() {
		return item.collapseActionView();
	}

	public MenuItem setVisible(boolean visible) {
		item.setVisible(visible);
		return this;
	}
}
