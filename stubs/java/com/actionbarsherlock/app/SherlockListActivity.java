// Stand-in for ActionBarSherlock's SherlockListActivity (not the library): the SherlockActivity
// stand-in with ListActivity's list, the layout's android.R.id.list or a plain ListView.
package com.actionbarsherlock.app;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SherlockListActivity extends SherlockActivity {
	private ListView listView;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View list = findViewById(android.R.id.list);
		if (!(list instanceof ListView)) {
			return;
		}
		listView = (ListView) list;
		View empty = findViewById(android.R.id.empty);
		if (empty != null) {
			listView.setEmptyView(empty);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick((ListView) parent, view, position, id);
			}
		});
	}

	public ListView getListView() {
		if (listView == null) {
			ListView list = new ListView(this);
			list.setId(android.R.id.list);
			setContentView(list);
		}
		return listView;
	}

	public void setListAdapter(ListAdapter adapter) {
		getListView().setAdapter(adapter);
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
	}
}
