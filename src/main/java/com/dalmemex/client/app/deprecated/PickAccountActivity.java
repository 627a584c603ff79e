/*
 * Lists the enabled, visible account uuids and opens the blocking screen when one is tapped. The
 * "block_account" extra received at launch is passed on as is, together with the chosen uuid, and
 * the list is reloaded on every resume.
 */
package com.dalmemex.client.app.deprecated;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.dalmemex.client.R;
import com.dalmemex.client.app.base.BaseListActivity;
import com.dalmemex.client.app.info.BlockingActivity;
import com.dalmemex.client.widget.PopupAccountAdapter;
import com.dalmemex.provider.util.AccountsUtils;

import java.util.List;

public class PickAccountActivity extends BaseListActivity
{
	private PopupAccountAdapter	adapter;

	private String				blockAccount;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_account);

		Intent intent = getIntent();
		if (intent != null)
		{
			// Stays null if the extra is absent and is forwarded as is.
			blockAccount = intent.getStringExtra("block_account");
		}

		getListView();
		List<String> items = AccountsUtils.getEnabledVisibleAccountUuids(this);
		adapter = new PopupAccountAdapter(this);

		// Set items
		adapter.setItems(items);
		getListView().setAdapter(adapter);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}


	@Override
	protected void onResume()
	{
		super.onResume();
		// Reloads on resume so account changes made on other screens show when returning here.
		List<String> items = AccountsUtils.getEnabledVisibleAccountUuids(this);
		adapter.setItems(items);
		adapter.notifyDataSetChanged();
	}


	@Override
	protected void onStop()
	{
		super.onStop();
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case android.R.id.home:
				// Treats the up button as back and consumes the event.
				onBackPressed();
				return true;

			default:
				return super.onOptionsItemSelected(menuItem);
		}

	}


	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id)
	{
		Intent newIntent = new Intent(this, BlockingActivity.class);
		newIntent.putExtra("block_account", blockAccount);
		// The adapter's items are the account uuid strings set above, so the cast to String holds.
		newIntent.putExtra("uuid", (String) adapter.getItem(position));
		startActivity(newIntent);

	}

}
