// Stand-in for ActionBarSherlock's com.actionbarsherlock.widget.SearchView (not the library):
// AppCompat's SearchView, whose OnQueryTextListener it shares.
package com.actionbarsherlock.widget;

import android.content.Context;
import android.util.AttributeSet;

public class SearchView extends android.support.v7.widget.SearchView {
	public SearchView(Context context) {
		super(context);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
