/*
 * Lists profiles by name and thumbnail and narrows them with a name search. profileItems is what
 * the list shows and is replaced by each filter result, while filteredItems is a copy of
 * profileItems taken on the first filtering and used as the source for every later one, so each
 * search runs against that full list rather than the previous result. performFiltering runs off
 * the UI thread and publishResults on it, with the lock guarding copies of the snapshot.
 */
package com.dalmemex.client.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FaceBookContactAdapter extends BaseAdapter {
	private Context context;
	private List<ProfileItem> profileItems;
	private ProfileManager profileManager;

	private LayoutInflater inflater;

	private FacebookFilter filter;
	private List<ProfileItem> filteredItems;
	private final Object lock = new Object();
	
	private String tag = "FaceBookContactAdapter";

	public FaceBookContactAdapter(Context c, List<ProfileItem> profileItems,
			ProfileManager profileManager) {
		this.context = c;
		this.profileItems = profileItems;
		this.profileManager = profileManager;

		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return profileItems.size();
	}

	@Override
	public ProfileItem getItem(int position) {
		return profileItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they change whenever a filter drops or reorders rows.
		return position;
	}

	/**
	 * Returns the list currently shown, which after a search is the filtered result.
	 */
	public List<ProfileItem> getProfileItemList() {
		return profileItems;
	}

	class FacebookViewHolder {
		public TextView title;
		public ImageView icon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FacebookViewHolder holder;
		if (null == convertView) {
			convertView = inflater
					.inflate(R.layout.list_item_fb_contact, parent, false);
			holder = new FacebookViewHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.contact_title);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.contact_icon);

			convertView.setTag(holder);
		} else {
			holder = (FacebookViewHolder) convertView.getTag();
			
			// Clear the recycled image before loading the new thumbnail
			ImageUtil.resetImageView(holder.icon);
		}

		ProfileItem profile = profileItems.get(position);
		holder.title.setText(profile.getProfileName());
		profileManager.setThumbnailAndDownload(holder.icon, profile);

		return convertView;
	}

	public Filter getFilter() {
		if (null == filter)
			filter = new FacebookFilter();

		return filter;
	}

	class FacebookFilter extends Filter {

		@SuppressLint("DefaultLocale")
		@Override
		protected FilterResults performFiltering(CharSequence cs) {
			Log.d(tag, "cs = " + cs);

			final FilterResults results = new FilterResults();
			
			// The snapshot is taken once; after profileItems is replaced by a filter result, this
			// copy still holds the list given to the constructor.
			if (null == filteredItems) {
				synchronized (lock) {
					filteredItems = new ArrayList<ProfileItem>(profileItems);
				}
			}
			
			// A null or empty query, or one that is just "+", restores a copy of the whole
			// snapshot.
			if (null == cs || cs.length() == 0 || cs.equals("+")) {
				ArrayList<ProfileItem> _items;
				synchronized (lock) {
					_items = new ArrayList<ProfileItem>(filteredItems);
				}
				results.values = _items;
				results.count = _items.size();
				
			} else {
				// Filter constraint logic goes here...
				String searchStr = cs.toString().toLowerCase().replaceAll("\\+", "");

				final List<ProfileItem> values = filteredItems;
				final int count = values.size();
				Log.d(tag, "count = " + count);


				final ArrayList<ProfileItem> newValues = new ArrayList<ProfileItem>();

				// The query was lowercased and stripped of every "+", so "+Ma" becomes "ma" and
				// matches a profile named "Emma" by substring; profiles with no name never match.
				for (int i = 0; i < count; i++) {
					final ProfileItem contact = values.get(i);
					
					if (null != contact.getProfileName()) {
						if (contact.getProfileName().toLowerCase().contains(searchStr)) {
							Log.d(tag, "add item = ", contact);
							newValues.add(contact);
							continue;
						} 
					} 
				}

				results.values = newValues;
				results.count = newValues.size();
			
			}
			

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			Log.d(tag, "publishResults constraint = " + constraint);

			profileItems = (List<ProfileItem>) results.values;
			// An empty result invalidates the data set rather than only reporting a change.
			if (results != null && results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

	}
}
