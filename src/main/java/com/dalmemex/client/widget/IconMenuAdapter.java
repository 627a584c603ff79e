/*
 * Renders IconMenuItem objects as context_list_item rows. Text goes through the emoji loader for
 * spans, falling back to plain text. The icon comes from the item's drawable, else its resource
 * id, else it is hidden. Observer registration is a no-op, so a list replaced by
 * setContextListItems appears only when the view re-queries the adapter. There is one view type
 * and every row is enabled.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.emoji.EmojiLoader;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class IconMenuAdapter implements ListAdapter {

	/**
	 * Replaced wholesale by setContextListItems and held by reference.
	 */
	private List<IconMenuItem> items = new ArrayList<IconMenuItem>();

	// Holds a layout description to convert from XML
	private final LayoutInflater inflater;
	
	public Bundle bundle = null;
	Resources resources;
	private Context context;

	public IconMenuAdapter(Context context) {

		/*
		 * Initialize the inflater and the resources. The resources instance is
		 * needed to find drawables by resource ID.
		 */
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		resources = context.getResources();
		
		this.context = context;
	}
	
	/**
	 * A null list is ignored and the previous items stay.
	 */
	public void setContextListItems(List<IconMenuItem> items){ 
		if(items != null){
			this.items = items;
			System.gc();
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		IconMenuItem item = (IconMenuItem) this.getItem(position);

		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.context_list_item, parent, false);
		}
		
		SpannableStringBuilder buffer = null;
		TextView textView = (TextView) convertView.findViewById(R.id.textView1);
		// The tag carries the item, so code holding the TextView can recover which IconMenuItem it
		// shows.
		textView.setTag(item);	

		if (!TextUtils.isEmpty(item.text)) {
			EmojiLoader loader = EmojiLoader.getInstance(context);
			buffer = loader.emojify(item.text, textView);
		}
		// A null buffer, from empty text or from emojify, falls back to setting the raw text.
		if (buffer != null) {
			textView.setText(buffer, TextView.BufferType.SPANNABLE);
		} else {
			textView.setText(item.text);
		}

		ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView1);
		// The drawable wins over the resource id, and -1 means no resource. Example: an item built
		// from (resources, resId) has imageResId -1, so its icon is hidden unless setDrawable is
		// called.
		if (item.image != null) {
			imageView.setImageDrawable(item.image);
			imageView.setVisibility(View.VISIBLE);			
		}
		else if (-1 != item.imageResId) {
			imageView.setImageResource(item.imageResId);
			imageView.setVisibility(View.VISIBLE);
		}
		else {
			imageView.setVisibility(View.GONE);
		}
		return convertView;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Observers are dropped, so data-change notifications never reach the list.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public boolean hasStableIds() {
		return false;
	}
}
