/*
 * Shows notices from a cursor, each row with a title, a summary, a time, a date and a button.
 * getView moves the cursor and refreshes the cached column indexes when the cursor object changes,
 * then calls newView or bindView; bindView reads those indexes. Each button carries its cursor
 * position as a tag, and one shared NoticeClickListener handles all the buttons. The notice type
 * picks the text: type 202 shows a fixed invite title and summary. Type 302 shows the account and
 * sender profile names, with a message taken from the row's JSON data.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalmemex.client.R;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.MyDateUtils;

import org.json.JSONObject;

import unnamed.NoticeClickListener;
import unnamed.NoticeViewHolder;

public class NoticeAdapter extends CursorAdapter {
	
	private LayoutInflater inflater;
	private int fromUuidColumn = 0;
	private int dataColumn = 0;
	private int packetIdColumn = 0;
	private int toUuidColumn = 0;
	private int dateColumn = 0;
	private int typeColumn = 0;
	private Cursor cursor = null;
	private ProfileManager profileManager;
	/**
	 * One listener, built with this adapter, is shared by every row's button; rows are told apart
	 * by the position tag set in bindView.
	 */
	private View.OnClickListener clickListener = new NoticeClickListener(this);

	/**
	 * These three static accessors all return the same `mContext` field of the CursorAdapter base
	 * class.
	 */
	public static Context getContext(NoticeAdapter adapter) {
		return adapter.mContext;
	}

	public static Context getAdapterContext(NoticeAdapter adapter) {
		return adapter.mContext;
	}

	public static Context contextOf(NoticeAdapter adapter) {
		return adapter.mContext;
	}

	public NoticeAdapter(Context context, Cursor c, ProfileManager profileManager) {
		// The two-argument CursorAdapter constructor turns on auto-requery for the cursor.
		super(context, c);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.profileManager = profileManager;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor = getCursor();
		if(cursor != null)
		{
			if(cursor.moveToPosition(position))
			{
				// Compared by reference, so indexes are re-read only when a different cursor
				// object is in use; a missing column throws IllegalArgumentException.
				if(this.cursor != cursor)
				{
					this.cursor = cursor;
					fromUuidColumn = cursor.getColumnIndexOrThrow("from_uuid");
					dataColumn = cursor.getColumnIndexOrThrow("data");
					packetIdColumn = cursor.getColumnIndexOrThrow("packet_id");
					toUuidColumn = cursor.getColumnIndexOrThrow("to_uuid");
					dateColumn = cursor.getColumnIndexOrThrow("date");
					typeColumn = cursor.getColumnIndexOrThrow("type");
				}
				
				if(convertView == null)
				{
					convertView = newView(mContext, cursor, parent);
				}
				
				// A recycled view without a NoticeViewHolder tag is returned unbound.
				NoticeViewHolder holder = (NoticeViewHolder)convertView.getTag();
				if(holder != null)
				{
					bindView(convertView, mContext, cursor);
				}
			}
			else{
				throw new IllegalStateException("Chats: cannot move cursor to position " + position);
			}
		}
		
		return convertView;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		NoticeViewHolder holder = (NoticeViewHolder)view.getTag();
		String data = cursor.getString(dataColumn);
		String toUuid = cursor.getString(toUuidColumn);
		// `fromUuid` and `type` come from `mCursor`, the base class's cursor, and the rest from
		// the argument; when called from getView both are the same object, already moved to the
		// row.
		String fromUuid = mCursor.getString(fromUuidColumn);
		int type = mCursor.getInt(typeColumn);
		// The tag is the row's cursor position, so a click is tied to the notice bound last, even
		// after the view is recycled.
		holder.button.setTag(cursor.getPosition());
		
		long timeStamp = cursor.getLong(dateColumn);
		// A zero or negative timestamp skips setting both the time and the date.
		if(timeStamp > 0){
			holder.time.setText(MyDateUtils.getTimeString(context, timeStamp));
			holder.date.setText(MyDateUtils.getDateString(context, timeStamp));
		}
		
		JSONObject json = JsonHelper.stringToJSONObject(data);
		// Types other than 202 and 302 set no title, summary or account name here.
		switch(type)
		{
			case 202:
				JsonHelper.getStringFromJson(json, "dalmemex_number");
				holder.accountName.setVisibility(View.GONE);
				holder.title.setText(R.string.invite_notice);
				holder.summary.setText(mContext.getString(R.string.invite_summary));
				break;
			case 302:
				ProfileItem item = profileManager.getAccount(context, toUuid);
				ProfileItem fromItem = profileManager.getProfile(fromUuid);
				holder.accountName.setVisibility(View.VISIBLE);
				holder.accountName.setText(item.getProfileName());
				holder.title.setText(fromItem.getProfileName());
				
				// The 302 branch checks json for null before reading the message, and shows an
				// empty summary when it is null.
				String message = json != null ? JsonHelper.getStringFromJson(json, "message") : "";
				holder.summary.setText(message);
				
				break;
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.notice_item, parent, false);
		// newView fills all six views and attaches the shared listener; the tag lets getView and
		// bindView reuse them without further lookups.
		NoticeViewHolder holder = new NoticeViewHolder(null);
		holder.accountName = (TextView)view.findViewById(R.id.name0);
		holder.title = (TextView)view.findViewById(R.id.tv0);
		holder.summary = (TextView)view.findViewById(R.id.summary);
		holder.time = (TextView)view.findViewById(R.id.time);
		holder.date = (TextView)view.findViewById(R.id.date);
		holder.button = (Button)view.findViewById(R.id.button0);
		holder.button.setOnClickListener(clickListener);
		view.setTag(holder);
		return view;
	}
}
