// Stand-in for ActionBarSherlock's SherlockActivity (not the library): the same AppCompat-backed
// activity as the SherlockFragmentActivity stand-in.
package com.actionbarsherlock.app;

public class SherlockActivity extends SherlockFragmentActivity {
}
