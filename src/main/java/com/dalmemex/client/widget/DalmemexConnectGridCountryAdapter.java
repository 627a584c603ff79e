/*
 * Shows countries in an expandable list: each entry of countries is a group, and the entries of
 * otherCountries are the children of the last group only. Group rows show a name. The group that
 * has children also shows an arrow whose selected state follows expansion. Child rows show a name
 * with a hidden flag image. setCountryData swaps both lists, and filtering goes to a
 * GridCountryAdapterFilter built on first request.
 */
package com.dalmemex.client.widget;

import com.dalmemex.util.CountryUtils;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.client.R;

import java.util.List;

import unnamed.GridCountryAdapterFilter;

public class DalmemexConnectGridCountryAdapter extends BaseExpandableListAdapter implements Filterable {

    public static final int ACTION_COUNTRIES = 1;
    public static final int ACTION_OTHER_COUNTRIES = 2;

    private LayoutInflater inflater;
    private List<Data> countries;
    private List<Data> otherCountries;
    private GridCountryAdapterFilter filter;
    private int action = ACTION_COUNTRIES;
    private int iconSize;

    public DalmemexConnectGridCountryAdapter(Context context, List<Data> countries,
            List<Data> otherCountries, int action) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.countries = countries;
        this.otherCountries = otherCountries;
        // Any other action value is ignored, and the field keeps ACTION_COUNTRIES.
        if (action == ACTION_COUNTRIES || action == ACTION_OTHER_COUNTRIES) {
            this.action = action;
        }
        // The icon edge is 20 scaled pixels. With scaledDensity 2.0 it becomes 40 px; the cast
        // drops any fraction, so 1.33 gives 26.
        float d = context.getResources().getDisplayMetrics().scaledDensity;
        iconSize = (int) (20 * d);
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new GridCountryAdapterFilter(this, null);

        return filter;
    }

    public void setCountryData(List<Data> countries,
            List<Data> otherCountries) {
        this.countries = countries;
        this.otherCountries = otherCountries;
    }

    @Override
    public Data getChild(int groupPosition, int childPosition) {
        return otherCountries != null ? otherCountries.get(childPosition) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child and group id is 0, which matches hasStableIds returning false.
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.connect_popup_listview_item2, parent, false);
        }

        // Only reached for children counted by getChildrenCount, which is non-zero only when
        // otherCountries is set.
        Data d = otherCountries.get(childPosition);
        ((TextView) convertView.findViewById(R.id.name)).setText(d.country.name);
        ImageView flag = ((ImageView) convertView.findViewById(R.id.country_flag));
        if (d.country.flag > 0) {
            flag.setImageResource(d.country.flag);
            flag.setVisibility(View.VISIBLE);
        } else {
            flag.setVisibility(View.INVISIBLE);
        }
        // The flag is sized even though it ends up invisible, so each child row keeps a fixed icon
        // slot of iconSize.
        flag.getLayoutParams().height = iconSize;
        flag.getLayoutParams().width = iconSize;
        
        // country flag icon feature is disabled
        flag.setVisibility(View.INVISIBLE);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only the last group has children. For example, with 5 countries, group 4 gets every
        // entry of otherCountries and groups 0 to 3 get none.
        return otherCountries != null && groupPosition == countries.size() - 1 ? otherCountries.size() : 0;
    }

    @Override
    public Data getGroup(int groupPosition) {
        return countries != null ? countries.get(groupPosition) : null;
    }

    @Override
    public int getGroupCount() {
        return countries != null ? countries.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View ret = convertView;
        if (ret == null) {
            ret = inflater.inflate(R.layout.connect_popup_listview_item2, parent, false);
        }
        int childrenCount = getChildrenCount(groupPosition);
        Data d = countries.get(groupPosition);
        ((TextView) ret.findViewById(R.id.name)).setText(d.country.name);
        ImageView flag = ((ImageView) ret.findViewById(R.id.country_flag));
        // Hidden first because a recycled row may have shown the arrow; only the group with
        // children turns it back on.
        flag.setVisibility(View.GONE);
        if (childrenCount > 0) {
            flag.getLayoutParams().height = iconSize;
            flag.getLayoutParams().width = iconSize;
            flag.setImageResource(R.drawable.arrow);
            flag.setVisibility(View.VISIBLE);
            // Marks the arrow selected while the group is expanded and unselected while it is
            // collapsed.
            flag.setSelected(isExpanded);
        }
        return ret;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public static class Data {
        public CountryUtils.CountryData country;
        public int count;
    }
}
