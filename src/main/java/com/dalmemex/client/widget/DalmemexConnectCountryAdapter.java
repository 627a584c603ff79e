/*
 * Backs a list of countries with a count shown beside each, drawing rows from the
 * connect_popup_listview_item layout. The rows currently shown live in data. The static accessors
 * let CountryAdapterFilter read and replace data, keep the unfiltered list in originalData, and
 * obtain the lock object.
 */
package com.dalmemex.client.widget;

import com.dalmemex.util.CountryUtils;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.client.R;

import java.util.List;

import unnamed.CountryAdapterFilter;

public class DalmemexConnectCountryAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflater;
    private List<Data> data;
    private CountryAdapterFilter filter;
    private List<Data> originalData;
	/**
	 * Only handed out through getLock; nothing in this class synchronizes on it.
	 */
	private final Object lock = new Object();

    // accessors used by the adapter's filter
    public static List getOriginalData(DalmemexConnectCountryAdapter adapter) {
        return adapter.originalData;
    }

    public static List setOriginalData(DalmemexConnectCountryAdapter adapter, List originalData) {
        adapter.originalData = originalData;
        return originalData;
    }

    public static Object getLock(DalmemexConnectCountryAdapter adapter) {
        return adapter.lock;
    }

    public static List setItems(DalmemexConnectCountryAdapter adapter, List data) {
        adapter.data = data;
        return data;
    }

    public static List getItems(DalmemexConnectCountryAdapter adapter) {
        return adapter.data;
    }

    public DalmemexConnectCountryAdapter(Context context, List<Data> data) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
    }

    @Override
    public int getCount() {
        // Requires data to be non-null; the constructor and setCountryData store whatever list
        // they are given.
        return data.size();
    }

    @Override
    public Data getItem(int position) {
        return data.get(position);
    }

	public int getPosition(Data object) {
		return data.indexOf(object);
	}

    @Override
    public long getItemId(int position) {
        // The row id is the country's own id rather than the row position.
        return data.get(position).country.id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list supplies one and inflates a new row only otherwise.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.connect_popup_listview_item, parent, false);
        }
        Data d = data.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(d.country.name);
        ((TextView) convertView.findViewById(R.id.count)).setText(Integer.toString(d.count));
        ImageView flag = ((ImageView) convertView.findViewById(R.id.country_flag));
        // A flag value above 0 is used as a drawable resource id; 0 or less hides the image but
        // keeps its space.
        if (d.country.flag > 0) {
            flag.setImageResource(d.country.flag);
            flag.setVisibility(View.VISIBLE);
        } else {
            flag.setVisibility(View.INVISIBLE);
        }
        
        // country flag icon feature is disabled
        flag.setVisibility(View.GONE);

        return convertView;
    }

    /**
     * Only swaps the list reference; the list view redraws once notifyDataSetChanged is called.
     */
    public void setCountryData(List<Data> data) {
        this.data = data;
    }

	@Override
	public Filter getFilter() {
		// Created on first request and reused afterwards, so every call returns the same filter
		// bound to this adapter.
		if (filter == null)
			filter = new CountryAdapterFilter(this, null);

		return filter;
	}

    /**
     * One row: a country and the number shown next to its name.
     */
    public static class Data {
        public CountryUtils.CountryData country;
        public int count;
    }
}
