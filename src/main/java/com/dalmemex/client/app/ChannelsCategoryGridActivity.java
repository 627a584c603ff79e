/*
 * Shows channel categories in a two-column grid with a full-width header, fetching them from the
 * server one page at a time. onCreate builds the grid, shows a progress dialog that can't be
 * cancelled and sends the first request. Each reply comes back on the handler as message 200, is
 * parsed from JSON, appended to the accumulated list and handed to the adapter. The adapter's
 * load-more callback asks for the next page with the cursor from the last reply, until a reply
 * arrives without one. Tapping a category logs the tap and opens FeaturedChannelsAllActivity for
 * it.
 */
package com.dalmemex.client.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.dalmemex.R;
import com.dalmemex.client.app.base.RequestPermissionActivity;
import com.dalmemex.client.widget.ChannelsCategoryAdapter;
import com.dalmemex.edge.request.UserCategoriesRequest;
import com.dalmemex.edge.response.CategoryResponseData;
import com.dalmemex.edge.response.ChannelsCategoryData;
import com.dalmemex.edge.response.NextResponse;
import com.dalmemex.edge.response.UserCategoriesResponse;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.statics.StaticTracker;

import java.util.ArrayList;
import java.util.List;

public class ChannelsCategoryGridActivity extends RequestPermissionActivity implements MyHandler.Callback,
		ChannelsCategoryAdapter.OnCategoryListener {

	private RecyclerView recyclerView;

	private ChannelsCategoryAdapter adapter;

	/**
	 * Delivers request replies back to this activity's handleMessage; it is created with the
	 * activity, so it exists before the first request is sent.
	 */
	private MyHandler handler = new MyHandler(this);

	
	private ProgressDialog progressDialog;
	
	/**
	 * Every category received so far, in arrival order; the whole list is handed to the adapter
	 * after each page.
	 */
	private List<ChannelsCategoryData> categories = new ArrayList<>();

	/**
	 * Paging cursor from the latest reply; it is null before the first reply, so the first request
	 * asks from the start.
	 */
	private NextResponse nextResponse;

	/**
	 * Set once a reply has no next cursor; after that onLoadMore sends no more requests.
	 */
	private boolean endReached;

	private final String TAG = getClass().getSimpleName();

    @Override
    public void onRequestPermissionGranted(int requestCode, int requestAction) {

    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int requestAction) {

    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_grid);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The order matters: the adapter must exist before a reply can reach it, and the dialog
		// must be created before loadCategories shows it.
		initViews();
		createProgressDialog();
		loadCategories();
	}
	
	private void loadCategories() {
		showProgressDialog();
		requestCategories();
	}
	
	private void showProgressDialog() {
		progressDialog.show();
	}
	
	private void dismissProgressDialog() {
		DialogHelper.tryDismissDialog(progressDialog);
	}
	
	private void createProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.dialog_open_channel_list));
		// The dialog can't be cancelled, so the user waits; handleMessage dismisses it as soon as
		// message 200 arrives, before the reply is checked.
		progressDialog.setCancelable(false);
	}
	
	private void initViews() {
		recyclerView = (RecyclerView) findViewById(R.id.category_grid_view);
		setupRecyclerView();
	}

	private void setupRecyclerView() {
		// Two columns, so categories appear two per row.
		final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new ChannelsCategoryAdapter(this, recyclerView);
		View view = LayoutInflater.from(this).inflate(R.layout.item_category_grid_header, recyclerView, false);
		adapter.setHeaderView(view);
		recyclerView.setAdapter(adapter);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// The header spans every column, giving it a row of its own, while each category
				// takes one column.
				return adapter.isHeader(position) ? layoutManager.getSpanCount() : 1;
			}
		});
		adapter.setOnCategoryListener(this);
	}

	@Override
	public void onHeaderClick() {

	}

	@Override
	public void onCategoryClick(int position, ChannelsCategoryData data, int colorResId) {
		Log.d(TAG, "category oncategroyclick" + position + data.getCategoryName());
		StaticTracker.trackClickCategory(this, data.getCategory_id(), data.getCategoryName());
		// The extra keys are literal strings, including the spelling "BACKGORUND", and have to
		// match the keys the receiving activity reads.
		Intent intent = new Intent(this, FeaturedChannelsAllActivity.class);
		intent.putExtra("KEY_CATEGORY_ID",data.getCategory_id());
		intent.putExtra("KEY_CATEGORY_NAME",data.getCategoryName());
		intent.putExtra("KEY_CATEGORY_ICON",data.getIconURL());
		intent.putExtra("KEY_CATEGORY_BACKGORUND",data.getImageURL());
		intent.putExtra("KEY_CATEGORY_BACKGORUND_COLOR",colorResId);
		startActivity(intent);
	}

	@Override
	public void onLoadMore() {
		// Stops further requests once the last page has arrived.
		if (!endReached) {
			requestCategories();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			// Both ids route to back navigation, then fall through to the superclass call.
			case R.id.homeAsUp:
				onBackPressed();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void requestCategories() {
		// After the first page, the request carries the cursor's after value, e.g. if the last
		// reply's next had after "x", the next request asks for categories after "x".
		String afterName = nextResponse == null? null : nextResponse.getAfter();
		// The number 200 is the message code the reply is sent back with, and handleMessage
		// matches on the same value.
		UserCategoriesRequest request = new UserCategoriesRequest(handler, 200, afterName);
		request.sendRequest();
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 200:
			Bundle data = msg.getData();
			dismissProgressDialog();
			if (data != null) {
				boolean is_scs = data.getBoolean("is_scs");
				if (is_scs) {
					String body = data.getString("body");
					UserCategoriesResponse response = GsonHelper.fromJson(body, UserCategoriesResponse.class);
					if (response != null) {
						// A missing next marks the final page; otherwise the cursor is replaced,
						// so the next request continues after this page.
						if (response.getNext() == null) {
							endReached = true;
						}else {
							nextResponse = response.getNext();
						}
						List<ChannelsCategoryData> channelsCategoryDatas = toChannelsCategoryData(response.getData());
						// Appends rather than replaces, so the grid grows with each page; e.g. two
						// pages of 10 categories give 20.
						categories.addAll(channelsCategoryDatas);
						adapter.setCategories(categories);
						adapter.notifyDataSetChanged();
						adapter.onLoadFinished();
					}
				}
			}
			break;
		}
	}

	/**
	 * Copies each server record into the view model field by field. A null input returns an empty
	 * list, so the caller's addAll then adds nothing.
	 */
	private List<ChannelsCategoryData> toChannelsCategoryData(List<CategoryResponseData> categoryResponseDatas) {
		List<ChannelsCategoryData> channelsCategoryDatas = new ArrayList<>();
		if (categoryResponseDatas != null) {
			for (CategoryResponseData categoryResponseData : categoryResponseDatas) {
				ChannelsCategoryData channelsCategoryData = new ChannelsCategoryData();
				channelsCategoryData.setCategoryName(categoryResponseData.getName());
				channelsCategoryData.setDescription(categoryResponseData.getDescription());
				channelsCategoryData.setCategory_id(categoryResponseData.getCategory_id());
				channelsCategoryData.setImageURL(categoryResponseData.getCover_image_url());
				channelsCategoryData.setIconURL(categoryResponseData.getIcon_image_url());
				channelsCategoryDatas.add(channelsCategoryData);
			}
		}
		return channelsCategoryDatas;
	}

	
}
