/*
 * Shows accounts from a cursor that has a uuid column. Each row shows the account name, a number
 * or type label, a background chosen by status, and an icon. getView caches the uuid column index
 * when the cursor object changes, resets the icon and binds the row. bindView reads that cached
 * index, so it relies on getView running first for a new cursor. Each bind looks the account up
 * through ProfileManager and its status through AccountsUtils.
 */
package com.dalmemex.client.widget;

import com.dalmemex.client.R;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.provider.ProfilesContract;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.util.EmojiUtils;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;

import java.util.ArrayList;
import java.util.List;

import unnamed.ProfileViewHolder;

/**
 * Cursor adapter listing accounts by uuid. It also records the uuids bound, by cursor row; getItem returns the uuid of the cursor row.
 */
public class ProfilesAdapter extends CursorAdapter {

	private String TAG = "ProfilesAdapter";
	private LayoutInflater inflater;
	private int uuidColumn;
	/**
	 * Compared by reference in getView to decide whether `uuidColumn` must be looked up again.
	 */
	private Cursor currentCursor = null;
	/**
	 * Indexed by cursor row; rows padded but not yet bound hold null.
	 */
	private List<String> accountUuids = new ArrayList<String>();
	private ProfileManager profileManager;
	
	public ProfilesAdapter(Context context, Cursor c) {
		// The false flag turns off auto-requery, so content changes do not requery the cursor by
		// themselves.
		super(context, c, false);
		
		inflater = LayoutInflater.from(context);
		profileManager = ((MainApplication) context.getApplicationContext()).getProfileManager();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Log.d(TAG, "position " + position);
		
		Cursor cursor = getCursor();
		if(cursor != null)
		{
			 if (cursor.moveToPosition(position)) {
				 if (currentCursor != cursor){
					 
					 currentCursor = cursor;
					 // A missing uuid column throws IllegalArgumentException.
					 uuidColumn = currentCursor.getColumnIndexOrThrow("uuid");
					 Log.d(TAG, "mColumnAccount = " + uuidColumn);
				 }
				 
				 if (convertView == null) {
					 convertView = newView(mContext, cursor, parent);
					 
				 }
				 
				 // A recycled view without a ProfileViewHolder tag is returned unbound.
				 ProfileViewHolder holder = (ProfileViewHolder)convertView.getTag();
				 if(holder != null)
				 {
					 ImageUtil.resetImageView(holder.icon);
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
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.account_list_item, parent,false);
		ProfileViewHolder holder = new ProfileViewHolder();
		
		holder.icon = (ImageView)view.findViewById(R.id.profiles_item_icon);
		holder.name = (TextView)view.findViewById(R.id.name1);
		holder.number = (TextView)view.findViewById(R.id.profiles_item_number);
		
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ProfileViewHolder holder = (ProfileViewHolder)view.getTag();
		
		String accountUuid = cursor.getString(uuidColumn);
		// Stores the uuid at its cursor row, so the list follows cursor order without duplicates.
		int row = cursor.getPosition();
		// Pads with nulls up to the row. For example, binding row 3 when the list has size 1 adds
		// nulls at indexes 1, 2 and 3, then sets index 3.
		while (accountUuids.size() <= row) {
			accountUuids.add(null);
		}
		accountUuids.set(row, accountUuid);
		Log.d(TAG, "account_uuid = " + accountUuid);
		
		ProfileItem account = profileManager.getAccount(context, accountUuid);
		String accountName = account.getProfileName();		
		int status = AccountsUtils.getStatus(context, accountUuid);
		
		// Enabled accounts, and the uuid "user" whatever its status, get line_color_1; all others
		// get background_color.
		int color = ProfilesContract.Accounts.STATUS_ENABLED == status || accountUuid.equals("user") ? R.color.line_color_1 : R.color.background_color;
		view.setBackgroundColor(context.getResources().getColor(color));
		holder.name.setText(accountName);
		
		// A uuid starting with * is labelled as news, and one starting with fb shows the
		// tag_default_facebook_name string; any other shows the account's phone number.
		if (accountUuid.startsWith("*")) {
			holder.number.setText(R.string.news);
		}
		else if (accountUuid.startsWith("fb")) {
			holder.number.setText(R.string.tag_default_facebook_name);
		}
		else {
			holder.number.setText(account.getPhoneNumber());
		}
		
		Bitmap bitmap = account.getThumbnail(context);
		if(bitmap != null){
			holder.icon.setImageBitmap(bitmap);
		}
		else if(!TextUtils.isEmpty(accountName) && EmojiUtils.isNotEmojiCharacter(accountName.charAt(0))) {
			Drawable drawable = ProfileManager.drawTextToDrawable(context, accountName, accountUuid, false);
			holder.icon.setImageDrawable(drawable);
		}
		else{
			holder.icon.setImageResource(R.drawable.default_buddy_icon);
		}	
	}

	@Override
	public String getItem(int position) {
		// Null only after setItem(null). Otherwise reads the uuid of the cursor row at that position.
		if (accountUuids == null) {
			return null;
		}
		Cursor cursor = getCursor();
		// The uuid column is looked up on every call rather than taken from `uuidColumn`, so this
		// works before getView has run. Moving the cursor here is harmless to binding, because
		// getView moves it again before each bind.
		if (cursor != null && cursor.moveToPosition(position)) {
			return cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
		}
		// Reached with no cursor, or with a position the cursor cannot move to; returns what
		// bindView recorded for that row, or null for a padded row never bound.
		return accountUuids.get(position);
	}
	
	/**
	 * Replaces the recorded list by reference; bindView later adds to it and sets entries in it,
	 * so the list given must allow both.
	 */
	public void setItem(List<String> list) {
		this.accountUuids = list;
	}
}
