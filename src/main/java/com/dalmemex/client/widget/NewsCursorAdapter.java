/*
 * Shows news feeds from a cursor, one row per feed with a name, a description, an image and a
 * subscription check box. getView moves the cursor to the row and re-reads the column indexes
 * whenever the cursor object changes. It then creates a row through newView if none is recycled,
 * and binds it. bindView reads those cached indexes, so it relies on getView having run first for
 * the current cursor. Row clicks go to NewsItemClickListener and check box changes to
 * NewsCheckedChangeListener, both built with this adapter; getHandler exposes the handler given to
 * the constructor.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.util.Log;
import com.squareup.picasso.Picasso;

import unnamed.NewsCheckedChangeListener;
import unnamed.NewsItemClickListener;

public class NewsCursorAdapter extends CursorAdapter {
	
	private String TAG = "NewsCursorAdapter";
	private LayoutInflater inflater;
	private int idColumn;
	private int nameColumn;
	private int descriptionColumn;
	private int imageUrlColumn;
	private int subscribedColumn;
	private Cursor currentCursor = null;
	private Context context;
	private Handler handler;

	public NewsCursorAdapter(Context context, Cursor c, Handler handler) {
		// The false flag turns off auto-requery, so content changes do not requery the cursor by
		// themselves.
		super(context, c, false);
		
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.handler = handler;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Cursor cursor = getCursor();
		
		if(cursor != null)
		{
			 if (cursor.moveToPosition(position)) {
				 // The reference comparison means indexes are looked up once per cursor object;
				 // after the cursor is swapped, the first getView refreshes them. A missing column
				 // throws IllegalArgumentException.
				 if (currentCursor != cursor){
					 
					 currentCursor = cursor;
					 idColumn = currentCursor.getColumnIndexOrThrow("_id");
					 nameColumn =  currentCursor.getColumnIndexOrThrow("name");
					 descriptionColumn = currentCursor.getColumnIndexOrThrow("description");
					 imageUrlColumn = currentCursor.getColumnIndexOrThrow("img_url");
					 subscribedColumn = currentCursor.getColumnIndexOrThrow("subscribed");
					 
					 Log.d(TAG, "update column Ids!");
				 }
				 
				 if(convertView == null)
				 {
					 convertView = newView(context, cursor, parent);
				 }
				 
				 // A recycled view without an ItemHolder tag is returned unbound.
				 ItemHolder holder = (ItemHolder)convertView.getTag();
				 if(holder != null)
				 {
					 // The row id goes on the holder so the listeners, which are given the holder,
					 // can tell which feed the row shows.
					 holder.id = cursor.getLong(idColumn);
					 bindView(convertView, context, cursor);
				 }
			 }
			 else{
				 throw new IllegalStateException("Chats: cannot move cursor to position " + position);
			 }
		}
		
		return convertView;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.news_item, parent,false);
		ItemHolder holder = new ItemHolder();
		
		holder.subscribed = (ImageView)view.findViewById(R.id.subscribed);
		holder.name = (TextView)view.findViewById(R.id.news_item_name);
		holder.discription = (TextView)view.findViewById(R.id.discription);
		holder.checkBox = (CheckBox)view.findViewById(R.id.news_item_check);
		
		holder.checkBox.setTag(holder);
		view.setOnClickListener(new NewsItemClickListener(this));
		view.setTag(holder);
		
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ItemHolder holder = (ItemHolder)view.getTag();
		
		String name = cursor.getString(nameColumn);
		String description = cursor.getString(descriptionColumn);
		// Any nonzero value counts as subscribed; 0 means not subscribed.
		boolean subscribed = cursor.getInt(subscribedColumn) == 0 ? false : true;
		
		holder.name.setText(name);
		holder.discription.setText(description);
		
		// The old listener is removed before setChecked, so binding a recycled row fires no change
		// for the feed it showed before. A listener for this holder is attached afterwards.
		holder.checkBox.setOnCheckedChangeListener(null);
		holder.checkBox.setChecked(subscribed);
		holder.checkBox.setOnCheckedChangeListener(new NewsCheckedChangeListener(this, holder));
		
		String imageUrl = cursor.getString(imageUrlColumn);
		if(!TextUtils.isEmpty(imageUrl)){
			// Picasso ties the load to the ImageView, so a new request replaces any earlier one
			// still pending for a recycled row.
			Picasso.with(context).load(imageUrl).placeholder(R.drawable.default_news_image).into(holder.subscribed);
		}
		else{
			// With no URL, any pending load for this view is cancelled first, so it cannot
			// overwrite the default image later.
			Picasso.with(context).cancelRequest(holder.subscribed);
			holder.subscribed.setImageResource(R.drawable.default_news_image);
		}
	}
	
	public static Handler getHandler(NewsCursorAdapter adapter) {
		return adapter.handler;
	}

	public static class ItemHolder {
		public long id;// row id of the news item
		public ImageView subscribed;
		public TextView name;
		public TextView discription;
		public CheckBox checkBox;
	}
}
