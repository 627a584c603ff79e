/*
 * Previews a wallpaper before storing it as the global chat wallpaper. With
 * ACTION_SHOW_WALLPAPER_LIBRARY, the library wallpapers are paged in a ViewPager with previous and
 * next buttons and dot indicators, starting at the index passed as "wallpaper_id". With
 * ACTION_SHOW_PERVIEW_FROM_EXTERNAL, the pager is hidden and "wallpaper_id" is a file path shown
 * in a single image view. step drives the buttons and the pager, while position, fed by
 * onPageSelected, picks the library file the set button stores. Both are saved and restored across
 * recreation.
 */
package com.dalmemex.client.app.preferences;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.widget.WallpaperPagerAdapter;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.WallpaperLibraryUtils;

public class SelectImagePreviewActivity extends SherlockActivity implements ViewPager.OnPageChangeListener {
	private final String tag = "SelectImagePreviewActivity";
	
	/**
	 * Values of the "action" extra; SelectImageActivity sends the library action and
	 * ChatsPrefActivity the external one.
	 */
	public static final int ACTION_SHOW_PERVIEW_FROM_EXTERNAL = 2;
	public static final int ACTION_SHOW_WALLPAPER_LIBRARY = 1;
	
	private WallpaperPagerAdapter pagerAdapter;
	
	private ViewPager pager;
	private LinearLayout indicatorLayout;
	
	/**
	 * Holds a library index as text in library mode, and a file path in external mode.
	 */
	private String wallpaperId = "0";
	
	/**
	 * The page that the buttons, the pager and the indicator are driven to; refresh raises
	 * negative values to 0.
	 */
	private int step = 0;
	private int layoutId = R.layout.activity_select_image_preview;
	/**
	 * The last page reported to onPageSelected, or the restored value; in library mode the set
	 * button stores the file at this index.
	 */
	private int position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_select_image_preview);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		pagerAdapter = new WallpaperPagerAdapter(this);
		pager = (ViewPager) this.findViewById(R.id.wallpaper_pager);
		// setupIndicators runs after setAdapter because it adds one dot per adapter page, with the
		// first one lit.
		pager.setOffscreenPageLimit(1);
		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		setupIndicators();
		
		int action = getIntent().getIntExtra("action", -1);
		
		if (ACTION_SHOW_WALLPAPER_LIBRARY == action) {
			setTitle(R.string.wallpaper_preview_title);
			
			wallpaperId = getIntent().getStringExtra("wallpaper_id");
			
			// The string from SelectImageActivity sets both the pager page and step: "2" gives
			// page 2 and step 2.
			pager.setCurrentItem(Integer.parseInt(wallpaperId));
			step = Integer.parseInt(wallpaperId);
			
			// Brings the buttons and the indicator into line with that step.
			refresh(false);
			
			findViewById(R.id.wallpaper_preview_image).setVisibility(View.GONE);
		} else if (ACTION_SHOW_PERVIEW_FROM_EXTERNAL == action) {
			setTitle(R.string.wallpaper_preview_title);
			
			wallpaperId = getIntent().getStringExtra("wallpaper_id");
			
			((ImageView)findViewById(R.id.wallpaper_preview_image)).setImageURI(Uri.parse(wallpaperId));
			
			pager.setVisibility(View.GONE);
			findViewById(R.id.wallpaper_next).setVisibility(View.GONE);
		}
		
		((Button)findViewById(R.id.wallpaper_set)).setText(R.string.wallpaper_set_button);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(tag, "onRestoreInstanceState(", savedInstanceState, ")");

		super.onRestoreInstanceState(savedInstanceState);
		
		// This runs after onCreate, so the pager stays on the intent's page until a later button
		// press or page change.
		step = savedInstanceState.getInt("step", 0);
		position = savedInstanceState.getInt("items");
	}
	
	@Override
	protected void onResume() {
		Log.d(tag, "onResume()", " [this=", this, "]");
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d(tag, "onPause()", " [this=", this, "]");
		
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(tag, "onSaveInstanceState()");
		
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putInt("step", step);
		savedInstanceState.putInt("items", position);
	}
	
	/**
	 * Next and previous move step by one and refresh the view; set stores a wallpaper; cancel only
	 * finishes this activity.
	 */
	public void onClick(View v) {
		Log.d(tag, "onClick(", v.getId(), ")");
		
		switch (v.getId()) {
		case R.id.wallpaper_next:
			step++;
			refresh(false);
			break;
		case R.id.wallpaper_previous: 
			step--; 
			refresh(false);
			break;
		case R.id.wallpaper_set:
			// In library mode, the file at position is stored. In external mode, the path passed
			// in replaces it. After storing, NavigationUtils finishes the activities and opens the
			// tab screen, and a toast confirms the change.
			String selectedWallpaperFileName = WallpaperLibraryUtils.getSelectableArray().get(position);
			
			if (ACTION_SHOW_PERVIEW_FROM_EXTERNAL == getIntent().getIntExtra("action", -1)) {
				selectedWallpaperFileName = wallpaperId;
			}
			
			MainApplication.getConfig(this).setGlobalChatWallpaper(selectedWallpaperFileName, this);
			NavigationUtils.finishAllAndStartTabFragmentActivity(this);
			Toast.makeText(this, R.string.wallpaper_set_done, Toast.LENGTH_SHORT).show();
			break;
		case R.id.wallpaper_cancel:
			this.finish();
			break;
		}
	}

	/**
	 * Does nothing when step is 9 or more. Otherwise it raises negative values to 0, hides
	 * previous at step 0, and with step 8 hides next; steps 1 to 7 show both buttons. At step 0
	 * the next button is left as it was. For example, step 8 shows previous and hides next.
	 */
	private void refresh(Boolean override) {
		Log.d(tag, "refresh", " mStep = ", step);
		
		if (step < 9) {
			if (R.layout.activity_select_image_preview != layoutId) {
				layoutId = R.layout.activity_select_image_preview;
				setContentView(layoutId);
			}
			
			if (step < 0) step = 0;
			
			if (step == 0) {
				findViewById(R.id.wallpaper_previous).setVisibility(View.GONE);
			} else {
				findViewById(R.id.wallpaper_previous).setVisibility(View.VISIBLE);
				
				if (step == 8) {
					findViewById(R.id.wallpaper_next).setVisibility(View.GONE);
				} else {
					findViewById(R.id.wallpaper_next).setVisibility(View.VISIBLE);
				}
			}
			
			// onPageSelected passes true because the pager has already moved; there it updates the
			// indicator itself.
			if (!override) {
				pager.setCurrentItem(step);
				this.updateIndicator(step);
			}
		}
	}
	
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
	
	private void setupIndicators() {
		indicatorLayout = (LinearLayout) findViewById(R.id.wallpaper_page_indicator);
		
		for (int i = 0, size = pagerAdapter.getCount(); i < size; i++) {
			ImageView imageView = new ImageView(this);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
			
			// A 4dp margin, rounded: at density 2.0 this gives 8px on every side.
			int margin = Math.round(4 * getResources().getDisplayMetrics().density);
			params.setMargins(margin, margin, margin, margin);
			
			imageView.setLayoutParams(params);
			
			if ((i == 0)) {
				imageView.setImageResource(R.drawable.ic_page_indicator_on);
			} else {
				imageView.setImageResource(R.drawable.ic_page_indicator_off);
			}
			indicatorLayout.addView(imageView);
		}
	}
	
	/**
	 * Lights the dot at pageNum and dims all others; any missing child view is skipped.
	 */
	private void updateIndicator(int pageNum) {
		Log.d(tag, "updateIndictor pageNum= ", pageNum);
		
		int childSize = pagerAdapter.getCount();
		
		for (int i = 0; i < childSize; ++i) {
			ImageView imageView = (ImageView) indicatorLayout.getChildAt(i);
			if (imageView != null) {
				if (i == pageNum) {
					imageView.setImageResource(R.drawable.ic_page_indicator_on);
				} else {
					imageView.setImageResource(R.drawable.ic_page_indicator_off);
				}
			}
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}
	
	@Override
	public void onPageSelected(int position) {
		Log.d(tag, "onPageSelected pos = ", position);
		
		// A swipe updates both position and step, so the buttons and the set target follow the
		// page the user sees.
		this.position = position;
		
		this.step = position;
		this.refresh(true);
		this.updateIndicator(position);
	}
}
