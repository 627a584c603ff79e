// Stand-in for ActionBarSherlock's com.actionbarsherlock.view.MenuInflater (not the library):
// inflates menu resources into the wrapped menu.
package com.actionbarsherlock.view;

import android.content.Context;

public class MenuInflater {
	private final android.view.MenuInflater inflater;

	public MenuInflater(Context context) {
		this(new android.view.MenuInflater(context));
	}

	public MenuInflater(android.view.MenuInflater inflater) {
		this.inflater = inflater;
	}

	public void inflate(int menuRes, Menu menu) {
		inflater.inflate(menuRes, menu.menu);
	}
}
