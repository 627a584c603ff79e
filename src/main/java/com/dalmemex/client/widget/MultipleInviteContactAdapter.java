/*
 * Lists contacts for a multi-select invite, showing each row's name and number with a check box.
 * The box's state comes from a separate selection list, not from the row. The displayed list
 * `items` drives getCount, getItem and getView, while `selectedList` is only read, through
 * isSelected, when a row is bound. ContactFilter is built with this adapter and reaches its
 * private lists and lock through the static accessors. None of the setters call
 * notifyDataSetChanged, so the list does not redraw until the caller does.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.util.ContactsUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.ContactFilter;
import unnamed.ContactViewHolder;

public class MultipleInviteContactAdapter extends BaseAdapter implements Filterable{
	private LayoutInflater inflater;
	private List<ContactsUtils.ContactData> items;
	private List<ContactsUtils.ContactData> selectedList=new ArrayList<ContactsUtils.ContactData>();
	private ContactFilter filter;
	// unfiltered copy of the items, kept by the filter
	private List<ContactsUtils.ContactData> contactList;
	/**
	 * Handed to the filter through getLock so it can synchronize on a shared object; nothing in
	 * this class locks on it.
	 */
	private final Object lock = new Object();
	
	/**
	 * These static accessors let ContactFilter read and replace `items` and `contactList`; each
	 * setter returns the list it stored.
	 */
	public static List getContactList(MultipleInviteContactAdapter adapter) {
		return adapter.contactList;
	}
	
	public static List setContactList(MultipleInviteContactAdapter adapter, List list) {
		adapter.contactList = list;
		return list;
	}
	
	public static Object getLock(MultipleInviteContactAdapter adapter) {
		return adapter.lock;
	}
	
	public static List setItems(MultipleInviteContactAdapter adapter, List list) {
		adapter.items = list;
		return list;
	}
	
	public static List getItems(MultipleInviteContactAdapter adapter) {
		return adapter.items;
	}
	
	/**
	 * The list is kept by reference, so later changes to it show up in the adapter once it is
	 * notified.
	 */
	public MultipleInviteContactAdapter(Context context,List<ContactsUtils.ContactData> list){
		inflater = LayoutInflater.from(context);
		this.items = list;
	}		
		
	public void setObjects(List<ContactsUtils.ContactData> objects){
		
		this.items = objects;
	}

	@Override
	public int getCount() {
		// `items` must be non-null here; an empty list gives zero rows.
		return items.size();
	}

	@Override
	public ContactsUtils.ContactData getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the contact's own id, so a row id follows its contact when the filter shrinks or
		// reorders `items`.
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 ContactViewHolder holder = new ContactViewHolder();
		    if (convertView == null) {
		    	// Inflated with a null parent, so layout params set on the root of the row layout
		    	// are not applied.
		    	convertView = inflater.inflate(R.layout.contact_item_multiple, null);
		    	holder.photo = (ImageView) convertView.findViewById(R.id.invite_contact_photo);
	            holder.name = (TextView) convertView.findViewById(R.id.invite_contact_name);
	            holder.number = (TextView) convertView.findViewById(R.id.invite_contact_number);
	            holder.checkBox = (CheckBox) convertView.findViewById(R.id.invite_contact_check);
		        convertView.setTag(holder);
		    } else {
		    	holder = (ContactViewHolder) convertView.getTag();
		    }
		    
			final ContactsUtils.ContactData data = items.get(position);
			holder.name.setText(data.name);
			holder.number.setText(data.number);
			com.dalmemex.util.Log.d(getClass().getName(), "number = ", data.number , " name = " , data.name);
			
			// Recomputed on every bind from `selectedList`, because a recycled row still shows the
			// previous contact's state.
			holder.checkBox.setChecked(isSelected(data));
			// The box neither takes clicks nor focus, so taps reach the row's item click handling;
			// the selection then changes only through addSelectedValue and removeSelectedValue.
			holder.checkBox.setClickable(false);
			holder.checkBox.setFocusable(false);
			return convertView;									
	}

	public List<ContactsUtils.ContactData> getSelectedList() {
		return selectedList;
	}
	
	/**
	 * Stored by reference; a null list makes the add, remove and clear helpers do nothing and
	 * isSelected return false.
	 */
	public void setSelectedList(List<ContactsUtils.ContactData> list) {
		selectedList = list;
	}
	
	public void clearSelectedList(){
		if (selectedList != null) {
			selectedList.clear();
		}
	}
	
	public void addSelectedValue(ContactsUtils.ContactData data) {
		if (selectedList != null) {
			selectedList.add(data);
		}
	}
	
	
	/**
	 * contains relies on ContactData.equals; without an override, only the same object counts as
	 * selected.
	 */
	public boolean isSelected(ContactsUtils.ContactData data) {
		if (selectedList != null) {
			return selectedList.contains(data);
		}
		return false;
	}

	public void removeSelectedValue(ContactsUtils.ContactData data) {
		if (selectedList != null) {
			selectedList.remove(data);
		}
	}
	
	/**
	 * Selecting all empties the old list object in place, so a caller still holding it from
	 * getSelectedList sees it emptied, and then copies `items` into a new list. That copy holds
	 * only the contacts in the list the filter last set. If `items` is null, selecting all does
	 * nothing; deselecting clears the same list object.
	 */
	public void selectAllItem(boolean selected){
		if(selected){
			if(items != null){
				clearSelectedList();
				selectedList= new ArrayList<ContactsUtils.ContactData>(items);
			}
		}
		else
		{
			clearSelectedList();
		}
	}
	
	@Override
	public Filter getFilter() {
		// Created once on first use and reused, so the filter keeps its state between queries.
		if(filter == null)
			filter = new ContactFilter(this, null);
			return filter;
	}
}
