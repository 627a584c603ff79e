package com.dalmemex.client.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.CountryUtils.CountryData;

import java.util.ArrayList;
import java.util.List;

/**
 * This Adapter class is used to list country names along with their other information to user.
 * User can select this value for phone number initiation.
 * It maintain all the list of Country names, Country code and flag.
 *
 *
 */
public class CountryCodeAdapter extends BaseAdapter implements Filterable {
    /**
     * countries is the shown list and is replaced by each filter result. filteredCountries holds
     * the full list as it was on the first filtering.
     */
    private List<CountryData> countries;
    private List<CountryData> filteredCountries;

    // Layout inflater for inflating created layout.
    private LayoutInflater inflater;

    // CountryFilter is responsible for filtering to countries.
    private CountryFilter filter;
    private final Object lock = new Object();

    public CountryCodeAdapter(Context context, List<CountryData> countries) {
        this.inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.countries = countries;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public CountryData getItem(int position) {
        return countries.get(position);
    }

    public int getPosition(CountryData item) {
        return countries.indexOf(item);
    }

    @Override
    public long getItemId(int position) {
        return countries.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.list_item_country, parent, false);
        }

        CountryData entry = countries.get(position);

        ((TextView) convertView.findViewById(R.id.country_name)).setText(entry.name);
        ((TextView) convertView.findViewById(R.id.country_info)).setText("+" + entry.ccc);

        ImageView flag = (ImageView) convertView.findViewById(R.id.icon);

        // A flag value of zero or less means there is no drawable. INVISIBLE keeps the icon's
        // space, so names line up with rows that do have flags.
        if (entry.flag > 0) {
            flag.setImageResource(entry.flag);
            flag.setVisibility(View.VISIBLE);
        } else {
            flag.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (null == filter) {
            filter = new CountryFilter();
        }

        return filter;
    }

    // Filter for Countries
    class CountryFilter extends Filter {
        @SuppressLint("DefaultLocale")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Filtering operation can be long, for keeping this in background thread apply this filter
            final FilterResults results = new FilterResults();

            // The snapshot is taken once, so every later query searches all countries rather than
            // the previous result.
            if (null == filteredCountries) {
                synchronized (lock) {
                    filteredCountries = new ArrayList<>(countries);
                }
            }

            // An empty query or "+" alone lists every country. Plus signs are stripped otherwise,
            // so "+44" and "44" search the same text.
            if (null == constraint || constraint.length() == 0 || constraint.equals("+")) {
                ArrayList<CountryUtils.CountryData> _items;
                synchronized (lock) {
                    _items = new ArrayList<>(filteredCountries);
                }
                results.values = _items;
                results.count = _items.size();
            } else {
                // Filter constraint logic goes here...
                String searchStr = constraint.toString().toLowerCase().replaceAll("\\+", "");

                final List<CountryUtils.CountryData> values = filteredCountries;
                final int count = values.size();

                final ArrayList<CountryUtils.CountryData> newValues = new ArrayList<CountryUtils.CountryData>();

                for (int i = 0; i < count; i++) {
                    final CountryUtils.CountryData country = values.get(i);

                    if (country.match(searchStr)) {
                        newValues.add(country);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        /*
         * While publishing the results make sure that results object should not be null and
         * it should have some data then notify dat set changed otherwise call
         * notify data set invalidate.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A query with no match leaves an empty list and invalidates the data set rather than
            // reporting a change.
            countries = (List<CountryUtils.CountryData>) results.values;
            if (null != results && results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
