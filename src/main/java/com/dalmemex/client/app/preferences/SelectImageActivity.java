/*
 * Shows a grid of images to pick from; only the wallpaper-library mode is handled. onCreate reads
 * the "action" extra and, for ACTION_SHOW_WALLPAPER_LIBRARY, fills the grid with the library
 * wallpapers and marks the one the config holds. A tap opens SelectImagePreviewActivity on that
 * wallpaper's index. When the preview returns, the marks are recomputed from the config.
 */
package com.dalmemex.client.app.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.image.RatioedImageView;
import com.dalmemex.client.widget.SelectImageAdapter;
import com.dalmemex.util.WallpaperLibraryUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.SelectMode;

public class SelectImageActivity extends SherlockActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	private final String tag = "SelectImageActivity";

	/**
	 * Stays NONE unless the intent asks for the library; in NONE the grid stays empty and taps and
	 * results are ignored.
	 */
	private SelectMode mode = SelectMode.NONE;
	
	private GridView gridView;

	private SelectImageAdapter adapter;

	public SelectImageActivity() {
		this.gridView = null;
		this.adapter = null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_select_image);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		gridView = (GridView) findViewById(R.id.select_image_grid);
		adapter = new SelectImageAdapter(getBaseContext());
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnScrollListener(this);
		
		int action = getIntent().getIntExtra("action", -1);
		
		// -1 is the default when the extra is absent; the second test alone already decides the
		// branch.
		if (-1 != action && SelectImagePreviewActivity.ACTION_SHOW_WALLPAPER_LIBRARY == action) {
			mode = SelectMode.SELECT_WALLPAPER_FROM_LIBRARY;
			
			showWallpaperLibrary();
		} 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	
		// Redraws the grid when the user returns; the marks themselves change only in
		// showWallpaperLibrary and onActivityResult.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void showWallpaperLibrary() {
		setTitle(R.string.wallpaper_select);
		
		// Three columns, and the 1.0 ratio set below makes each cell square.
		gridView.setNumColumns(3);
		
		List<String> wallpapersList = WallpaperLibraryUtils.getSelectableArray();
		List<SelectImageGridItem> itemList = new ArrayList<SelectImageGridItem>();
		
		String globalChatWallpaper = MainApplication.getConfig(this).getGlobalChatWallpaper();
		
		int i = 0;
		for (String fileName : wallpapersList) {
			SelectImageGridItem item = new SelectImageGridItem();
			
			// An item's id is its index in the selectable array, and both the preview and
			// onActivityResult rely on this: the third file gets id 2.
			item.id = i++;
			item.itemName = "";
			item.itemIcon = WallpaperLibraryUtils.getResourceID(fileName);
			// The mark compares the stored wallpaper value with the file name, so only the entry
			// equal to the stored value is marked.
			item.selected = globalChatWallpaper.equals(fileName);
			
			itemList.add(item);
		}
		
		adapter.setGridDimensionRatio(1.0f);
		adapter.setShouldShowItemName(false);
		adapter.setData(itemList);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		if (mode.equals(SelectMode.SELECT_WALLPAPER_FROM_LIBRARY) && adapter.getItem(position) != null) {
			SelectImageGridItem item = adapter.getItem(position);

			Intent in = new Intent(this, SelectImagePreviewActivity.class);
			
			in.putExtra("action", SelectImagePreviewActivity.ACTION_SHOW_WALLPAPER_LIBRARY);
			// The index is sent as a string, and the preview parses it back into a page number: id
			// 2 arrives as "2" and opens page 2.
			in.putExtra("wallpaper_id", "" + item.id);
			in.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			startActivityForResult(in, 101);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		switch (requestCode) {
		case 101:
			if (mode.equals(SelectMode.SELECT_WALLPAPER_FROM_LIBRARY)) {
				List<SelectImageGridItem> gridItems = adapter.getAllItems();
				
				for (SelectImageGridItem item : gridItems) {
					// The value is re-read from the config once the preview returns, because the
					// preview can store a new wallpaper. Here the mark compares the stored value
					// with the file name at the item's position in the selectable array.
					String globalChatWallpaper = MainApplication.getConfig(this).getGlobalChatWallpaper();
					
					item.selected = WallpaperLibraryUtils.getSelectableArray().get(item.id).equals(globalChatWallpaper);
				}
				
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case android.R.id.home:
		case R.id.action_bar_home:
			onBackPressed();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * One grid cell. id, selected, itemIcon and itemName hold data set by this activity; the view
	 * fields are not set anywhere in this class.
	 */
	public static class SelectImageGridItem {
		public int id;
		
		public boolean selected;
		
		public int itemIcon;
		public RatioedImageView itemIconView;
		
		public String itemName;
		public TextView itemNameView;
		
		public ImageView selectedMark;
	}
}
