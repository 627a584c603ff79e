// Stand-in for ActionBarSherlock's com.actionbarsherlock.view.SubMenu (not the library): wraps a
// platform or AppCompat sub-menu.
package com.actionbarsherlock.view;

public class SubMenu extends Menu {
	public SubMenu(android.view.SubMenu subMenu) {
		super(subMenu);
	}
}
