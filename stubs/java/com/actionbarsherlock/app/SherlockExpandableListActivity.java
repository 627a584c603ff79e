// Stand-in for ActionBarSherlock's SherlockExpandableListActivity (not the library): the
// SherlockActivity stand-in; its one caller uses none of the expandable list's members.
package com.actionbarsherlock.app;

public class SherlockExpandableListActivity extends SherlockActivity {
}
