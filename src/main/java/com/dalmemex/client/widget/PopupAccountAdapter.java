/*
 * Lists account uuids for a popup, each row showing the account's name, number, type label and
 * picture. The uuids come from setItems. Every getView rebuilds the row from ProfileManager and
 * AccountsUtils, so rows show current account data. Type 2 is labelled as news with its number
 * hidden, type 3 as a group, and every other type as a profile. The picture falls back from the
 * stored thumbnail, to a drawable made from the first character of the profile name, to the item's
 * thumbnail resource.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import com.dalmemex.R;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.provider.util.AccountsUtils;

import java.util.ArrayList;
import java.util.List;

public class PopupAccountAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private ProfileManager profileManager;
	public Bundle bundle = null;
	private List<String> items = new ArrayList<String>();
	private Context context;
	
	Resources resources;
	
	public PopupAccountAdapter(Context context) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resources = context.getResources();
		this.context = context;
		// The application object must be MainApplication, since the profile manager is taken from
		// it.
		profileManager = ((MainApplication)context.getApplicationContext()).getProfileManager();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String accountUuid = items.get(position);
		View view;
		if (convertView == null) {
			view = this.inflater.inflate(R.layout.account_row, parent, false);
		} else {
			view = convertView;
		}
		// Child views are looked up again on each bind rather than cached in a tag.
		bindItemView(context, view, accountUuid);
		return view;
	}

	private void bindItemView(Context context, View view, String accountUuid) {
		ImageView imageView = (ImageView) view.findViewById(R.id.popup_account_icon);
		TextView nameView = (TextView) view.findViewById(R.id.popup_account_name);
		TextView numberView = (TextView) view.findViewById(R.id.popup_account_number);
		TextView statusView = (TextView) view.findViewById(R.id.status);
		
		ProfileItem item = profileManager.getAccount(context, accountUuid);
		ViewUtils.setContactNameAndNumber(context, nameView, numberView, item);
		// The name used for the letter icon comes from AccountsUtils, separately from the name and
		// number ViewUtils shows.
		String profileName = AccountsUtils.getProfileName(this.context, accountUuid);
		
		if (item.isType(2)) {
			statusView.setText(R.string.news);
			// News accounts show no number line.
			numberView.setVisibility(View.GONE);
		}
		else if (item.isType(3)) {
			statusView.setText(R.string.group);
		}
		else {
			statusView.setText(R.string.type_profile);
		}
		
		Bitmap bitmap = item.getThumbnail(context);
		if(bitmap != null){
			imageView.setImageBitmap(bitmap);
		}
		else if(!TextUtils.isEmpty(profileName)) {
			// Only the first character is drawn, for example "W" from "Work", and the uuid is
			// passed along with it.
			Drawable drawable = ProfileManager.drawTextToDrawable(context, profileName.substring(0, 1), accountUuid, false);
			imageView.setImageDrawable(drawable);
		}
		else{
			imageView.setImageResource(item.thumbnailRes);
		}
	}

	/**
	 * Stored by reference and read by getCount and getView; notifyDataSetChanged is needed before
	 * the list redraws.
	 */
	public void setItems(List<String> uuids) {		
		this.items = uuids;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int id) {
		// The position serves as the id, so ids are not stable when the list changes.
		return id;
	}
}
