/*
 * Shows a searchable list of telecom entries from TelecomAdapter and returns the one the user
 * taps. The action-bar SearchView sends query changes to TelecomQueryTextListener, which is handed
 * this activity. A tap sets RESULT_OK with the row position under "result" and finishes, so a
 * caller that started this screen for a result gets the index back. Up or Cancel simply go back
 * without a result.
 */
package com.dalmemex.client.app.dalmemex_point;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.support.v7.widget.SearchView;
import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.widget.TelecomAdapter;
import com.dalmemex.util.Log;

import unnamed.TelecomQueryTextListener;

public class TelecomActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	private ListView listView;
	private TelecomAdapter adapter;
	private String logTag = "TelecomActivity";
	private RelativeLayout emptyLayout;

	/**
	 * Returns null if it is called before onCreate.
	 */
	public static TelecomAdapter getAdapter(final TelecomActivity activity) {
		return activity.adapter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.empty_listview_type_layout);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		listView = (ListView) findViewById(android.R.id.list);
		adapter = new TelecomAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		emptyLayout = (RelativeLayout) findViewById(R.id.telecom_empty_layout);
		// The empty-state layout starts hidden; nothing in this class shows it.
		emptyLayout.setVisibility(View.GONE);
	}

	/**
	 * The empty body replaces the inherited cleanup, so no cleanup runs for this screen when it is
	 * destroyed.
	 */
	protected void cleanUpResources() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_menu, menu);

		SearchManager search = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) searchItem.getActionView();

		if (null != searchView) {
			// The searchable configuration is looked up for this activity's own component.
			searchView.setSearchableInfo(search
					.getSearchableInfo(getComponentName()));

			searchView.setOnQueryTextListener(new TelecomQueryTextListener(this));

			// Reaches AppCompat's inner text field by its ID; IME_FLAG_NO_EXTRACT_UI stops the
			// full-screen landscape editor from covering the list.
			AutoCompleteTextView searchPlate = (AutoCompleteTextView) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
			if(searchPlate != null) {
				searchPlate.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			}
		}

		// Returns true without calling super, so only the search menu is shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// Falls through: Cancel and Up both call onBackPressed, and the item still goes on to
			// super.
			case R.id.cancel:
				// up button
			case android.R.id.home:
				onBackPressed();
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position,
	    final long id) {
		Log.d(logTag, "onItemClick:", Integer.toString(position) + "view: " + view + "id: " + id);
		// A second tap that arrives while finish() is already pending is ignored, so the result is
		// set only once.
		if (!isFinishing()) {

		  final Intent intent = new Intent();
			// The result is the row's position in the adapter, not its ID.
			intent.putExtra("result",
			    position);

			setResult(Activity.RESULT_OK, intent);
			finish();

		}else{
		  Log.d(logTag, "extra click detected when Activity is finishing... event is ignored (safe)");
		}
	}
}
