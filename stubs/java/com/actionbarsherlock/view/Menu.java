// Stand-in for ActionBarSherlock's com.actionbarsherlock.view.Menu (not the library): wraps the
// platform or AppCompat menu that the activity was handed.
package com.actionbarsherlock.view;

public class Menu {
	final android.view.Menu menu;

	public Menu(android.view.Menu menu) {
		this.menu = menu;
	}

	public MenuItem findItem(int id) {
		return MenuItem.wrap(menu.findItem(id));
	}

	public void clear() {
		menu.clear();
	}

	public void close() {
		menu.close();
	}
}
