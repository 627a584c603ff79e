/*
 * Splits a flat list of emoticon file names into pages of 20 and backs each ViewPager page with a
 * grid. Each grid's EmoticonsGridAdapter holds that page's slice, the page index and the shared
 * click listener. Pages are inflated when the pager asks for them and removed from it when
 * destroyed.
 */
package com.dalmemex.client.emoji;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.dalmemex.client.R;
import com.dalmemex.client.emoji.EmoticonsGridAdapter.KeyClickListener;

import java.util.ArrayList;

public class EmoticonsPagerAdapter extends PagerAdapter {

	SherlockListActivity activity;

	ArrayList<String> items; // each item here is the file name of a smiley image
	KeyClickListener clickListener;

	public EmoticonsPagerAdapter(SherlockListActivity activity, ArrayList<String> items, KeyClickListener clickListener) {

		this.items = items;
		this.activity = activity;
		this.clickListener = clickListener;
	}

	public int getCount() {
		// The page count rounds up: 45 names give 45 / 20.0 = 2.25, so 3 pages, and an empty list
		// gives 0 pages. The 20 here must match smileysPerPage below.
		double d = items.size() / 20.0;
		return (int) Math.ceil(d);
	}

	public Object instantiateItem(View collection, int position) {

		View view = activity.getLayoutInflater().inflate(R.layout.smiley_pager_item, null);

		// 20 smiley icons per page
		int smileysPerPage = 20;

		// associated gridview
		GridView grid = (GridView) view.findViewById(R.id.pageGridView);

		// list of smiley icons for current page
		int fromIndex = position * smileysPerPage;
		int toIndex = fromIndex + smileysPerPage;
		ArrayList<String> newItems = new ArrayList<String>();
		// The size check trims the last page: for page 2 of 45 names, indices 40 to 59 are
		// requested but only 40 to 44 are copied.
		for(int i = fromIndex; i < toIndex && i < items.size(); i++)
			newItems.add(items.get(i));
		
		EmoticonsGridAdapter adapter = new EmoticonsGridAdapter(activity.getApplicationContext(), newItems, position,
				clickListener);

		grid.setAdapter(adapter);

		((ViewPager) collection).addView(view);
		return view;
	}

	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself, so identity is the match test.
		return view == object;
	}

}
