/*
 * Shows the Dalmemex number list layout and, from its options menu, opens the contact picker for
 * adding a number.
 */
package com.dalmemex.client.app.deprecated;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dalmemex.client.R;
import com.dalmemex.client.app.contact.SelectDalmemexNumContactActivity;
import com.dalmemex.util.Log;
import com.dalmemex.util.Version;

/**
 * List screen for Dalmemex numbers. Its add menu item opens the contact picker.
 */
public class DalmemexNumberActivity extends SherlockListActivity
{
	private final String	logTag	= "DalmemexNumberActivity";


	public DalmemexNumberActivity()
	{
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Logs the app version before the superclass onCreate runs.
		Log.v(logTag, "onCreate(), App Version = ", Version.getVersionName(this));

		super.onCreate(savedInstanceState);

		// set as main content view
		setContentView(R.layout.activity_dalmemex_number);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.d(logTag, "onCreateOptionsMenu");
		getSupportMenuInflater().inflate(R.menu.activity_dalmemex_number_list, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The add item starts the contact picker and consumes the event; any other item goes
			// to the superclass.
			case R.id.menu_item_add:
			{
				Intent intent = new Intent(getBaseContext(), SelectDalmemexNumContactActivity.class);
				startActivity(intent);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
