/*
 * Lists telecom operators by name, taking its data from TelecomUtils.TELECOM_LIST after
 * initializing TelecomUtils with the context. It is Filterable through a lazily created
 * TelecomFilter. The filter reaches the adapter's private lists and lock object through the static
 * accessors. getCount, getItem and getView read only telecomList, so whatever list is stored there
 * is what the view shows.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dalmemex.client.R;
import com.dalmemex.util.TelecomUtils;

import java.util.List;

import unnamed.TelecomFilter;

public class TelecomAdapter extends BaseAdapter implements Filterable {

    private List<TelecomUtils.TelecomData> filteredList;
    private List<TelecomUtils.TelecomData> telecomList;

    private TelecomFilter filter;
    /**
     * Shared monitor that filter code obtains through getLock for synchronizing access to the
     * lists.
     */
    private final Object lock = new Object();
    private LayoutInflater inflater;

    /**
     * Raw List accessors let the filter class read and replace the private lists directly.
     */
    public static List getFilteredList(TelecomAdapter adapter) {
        return adapter.filteredList;
    }

    public static List setFilteredList(TelecomAdapter adapter, List list) {
        adapter.filteredList = list;
        return list;
    }

    public static Object getLock(TelecomAdapter adapter) {
        return adapter.lock;
    }

    public static List setTelecomList(TelecomAdapter adapter, List list) {
        adapter.telecomList = list;
        return list;
    }

    public static List getTelecomList(TelecomAdapter adapter) {
        return adapter.telecomList;
    }

    public TelecomAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // init must run before TELECOM_LIST is read, otherwise the list may not be populated yet.
        TelecomUtils.init(context);
        // Holds the static list by reference, not a copy.
        telecomList = TelecomUtils.TELECOM_LIST;
    }

    @Override
    public int getCount() {
        return telecomList.size();
    }

    @Override
    public TelecomUtils.TelecomData getItem(int position) {
        return telecomList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = inflater.inflate(R.layout.wallet_operator_view, parent, false);
        }

        TelecomUtils.TelecomData data = telecomList.get(position);
        TextView op = (TextView)convertView.findViewById(R.id.operator_name);
        op.setText(data.operator);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so every caller gets the same filter instance.
        if (filter == null) {
            filter = new TelecomFilter(this, null);
        }
        return filter;
    }
}
