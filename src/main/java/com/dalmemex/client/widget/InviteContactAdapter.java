/*
 * Shows phone contacts as ListView rows with a name, a number and an invite button, and keeps a
 * separate list of selected number strings. getView inflates invite_contact_item once per row view
 * and rebinds the name, number and button on each call. It tags the button with its row position
 * so that one shared click listener, given through addButtonOnclickListener, can find the contact.
 * Filtering is done by a ContactFilter created once in getFilter, which reaches this adapter's
 * private lists and lock through the static accessors.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.util.ContactsUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.ContactFilter;
import unnamed.InviteContactHolder;

public class InviteContactAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflater;
    private List<ContactsUtils.ContactData> objects;
    private List<ContactsUtils.ContactData> filteredObjects;
    /**
     * Monitor object handed to the filter through getLock.
     */
    private final Object lock = new Object();
    private View.OnClickListener buttonClickListener;
    private ContactFilter filter;
    private List<String> selectedValues = new ArrayList<>();

    /**
     * Static accessors hand the adapter's private lists and lock to its filter.
     */
    public static List<ContactsUtils.ContactData> getObjects(InviteContactAdapter adapter) {
        return adapter.objects;
    }

    public static List<ContactsUtils.ContactData> getFilteredObjects(InviteContactAdapter adapter) {
        return adapter.filteredObjects;
    }

    public static void setFilteredObjects(InviteContactAdapter adapter, List<ContactsUtils.ContactData> list) {
        adapter.filteredObjects = list;
    }

    public static Object getLock(InviteContactAdapter adapter) {
        return adapter.lock;
    }

    public InviteContactAdapter(Context context, List<ContactsUtils.ContactData> objects) {
        inflater = LayoutInflater.from(context);
        this.objects = objects;
    }

    public void setObjects(List<ContactsUtils.ContactData> objects) {
        this.objects = objects;
    }

    @Override
    public int getCount() {
        // The count and the rows are both read from objects.
        return objects.size();
    }

    @Override
    public String getItem(int position) {
        // The item is the contact's phone number rather than the ContactData, while getItemId
        // returns the contact's id.
        return objects.get(position).number;
    }

    @Override
    public long getItemId(int position) {
        return objects.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InviteContactHolder holder = new InviteContactHolder();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.invite_contact_item, parent, false);

            holder.thumbnailView = (ImageView) convertView.findViewById(R.id.ivContactThumbnail);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvContactName);
            holder.numberView = (TextView) convertView.findViewById(R.id.content_name);
            holder.inviteButton = (Button) convertView.findViewById(R.id.btnInvite);
            convertView.setTag(holder);
        } else {
            holder = (InviteContactHolder) convertView.getTag();
        }

        ContactsUtils.ContactData data = objects.get(position);

        holder.nameView.setText(data.name);
        holder.numberView.setText(data.number);

        // The boxed position tag lets the shared click listener map a tapped button back to its
        // row.
        holder.inviteButton.setTag(Integer.valueOf(position));
        holder.inviteButton.setOnClickListener(buttonClickListener);
        holder.inviteButton.setClickable(true);
        holder.inviteButton.setFocusable(true);
        // Each bind resets the button to clickable, focusable, blue and labelled invite, whatever
        // state the recycled row view had before.
        holder.inviteButton.setBackgroundResource(R.drawable.button_blue_round_accent);
        holder.inviteButton.setText(R.string.invite_btn_invite);


        // The row itself stays non-clickable and non-focusable, so taps are handled by the invite
        // button.
        convertView.setClickable(false);
        convertView.setFocusable(false);

        return convertView;
    }


    public List<String> getSelectedList() {
        return selectedValues;
    }

    public void setSelectedList(List<String> selectedValues) {
        // The list may be set to null; the selection methods below check for null and then do
        // nothing, and isSelected returns false.
        this.selectedValues = selectedValues;
    }

    public void clearSelectedList() {
        if (selectedValues != null) {
            selectedValues.clear();
        }
    }

    public void addSelectedValue(String number) {
        if (selectedValues != null) {
            // Duplicates are not checked, so adding the same number twice stores it twice.
            selectedValues.add(number);
        }
    }

    public boolean isSelected(String value) {
        boolean isSelected = false;

        if (selectedValues != null) {
            isSelected = selectedValues.contains(value);
        }

        return isSelected;
    }

    public void removeSelectedValue(String value) {
        if (selectedValues != null) {
            // List.remove(Object) drops only the first equal entry, so a number added twice is
            // still selected after one removal.
            selectedValues.remove(value);
        }
    }

    public void addButtonOnclickListener(View.OnClickListener listener) {
        buttonClickListener = listener;
    }

    @Override
    public Filter getFilter() {
        // Created on the first request and reused for every later call.
        if (filter == null) {
            filter = new ContactFilter(this, null);
        }
        return filter;
    }
}
