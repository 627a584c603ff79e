/*
 * Lists settings entries as rows with an icon and a label, inflating a new row on every getView
 * call. The entry with id 3 also shows a country code prefixed with "+", or a prompt to pick a
 * country when no code is stored. It does so only while haveEnablePhoneNums finds enabled visible
 * phone numbers; every other row hides that field.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.SettingList;

import java.util.List;

public class SettingsAdapter extends BaseAdapter {
	List<SettingList.ItemList> items;

	private LayoutInflater inflater;
	private String logTag = "settingsAdapter";
	/**
	 * When true, each row's icon background is made transparent; nothing in this class changes it.
	 */
	boolean HasBackground = true;

	public SettingsAdapter(Context context, List<SettingList.ItemList> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position serves as the row id, so ids follow positions rather than entries.
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		Log.d(logTag, "position "+position);

		SettingList.ItemList sMsg = (SettingList.ItemList)getItem(position);

		// A new row is always inflated; the recycled view is not reused
		View singleRow = null;
		if (singleRow == null) {
			singleRow = inflater.inflate(R.layout.settings_singlerow, viewGroup, false);
			ImageView itemImg = singleRow.findViewById(R.id.setting_icon);
			TextView settingsItem = singleRow.findViewById(R.id.setting_item);
			TextView country_code = singleRow.findViewById(R.id.tvcountrycode);

			itemImg.setImageResource(sMsg.itemImg);
			country_code.setVisibility(View.GONE);

			settingsItem.setText(sMsg.DisplayName);
			// Visibility is decided on every call from live account data, so the code can appear
			// or disappear between refreshes.
			if (sMsg.id == 3){
				if(haveEnablePhoneNums()){
					Log.i(logTag,"Show the Country Code");
					country_code.setVisibility(View.VISIBLE);
					String country_code_str = MyPhoneUtils.getDefaultCcc(MainApplication.getInstance());
					// A null or empty stored code falls back to the prompt string.
					if( !TextUtils.isEmpty(country_code_str) ) {
						country_code.setText("+"+country_code_str);
					} else {
						country_code.setText(R.string.country_code_dlg_select_your_country);
					}
				}else {
					country_code.setText("");
					country_code.setVisibility(View.GONE);
				}
			}else {
				country_code.setVisibility(View.GONE);
			}

			if (HasBackground) {
				itemImg.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		return singleRow;
	}
	/**
	 * Queries the accounts on every call, so each bind of the id 3 row repeats the lookup.
	 */
	public boolean haveEnablePhoneNums() {

		List enable_acount = AccountsUtils.getEnabledVisiblePhoneNums(MainApplication.getInstance());
		Log.i("TAG", "enable_acount>>>>>>>>>" + enable_acount);
		if (enable_acount.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}
}
