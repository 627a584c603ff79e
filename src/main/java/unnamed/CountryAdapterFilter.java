package unnamed;

import android.widget.Filter;

import com.dalmemex.client.widget.DalmemexConnectCountryAdapter;
import com.dalmemex.client.widget.DalmemexConnectCountryAdapter.Data;

import java.util.ArrayList;
import java.util.List;

/** Keeps the countries whose name contains the typed text (any case); empty text restores all. */
public class CountryAdapterFilter extends Filter {
    private final DalmemexConnectCountryAdapter adapter;

    public CountryAdapterFilter(DalmemexConnectCountryAdapter adapter, Object unused) {
        this.adapter = adapter;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        List<Data> all;
        synchronized (DalmemexConnectCountryAdapter.getLock(adapter)) {
            if (DalmemexConnectCountryAdapter.getOriginalData(adapter) == null) {
                List<Data> items = DalmemexConnectCountryAdapter.getItems(adapter);
                DalmemexConnectCountryAdapter.setOriginalData(adapter, items == null ? new ArrayList<Data>() : new ArrayList<>(items));
            }
            all = new ArrayList<>(DalmemexConnectCountryAdapter.getOriginalData(adapter));
        }
        List<Data> kept = new ArrayList<>();
        String text = constraint == null ? "" : constraint.toString().toLowerCase();
        for (Data d : all) {
            if (text.isEmpty() || d.country.name.toLowerCase().contains(text)) {
                kept.add(d);
            }
        }
        FilterResults results = new FilterResults();
        results.values = kept;
        results.count = kept.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        DalmemexConnectCountryAdapter.setItems(adapter, (List) results.values);
        adapter.notifyDataSetChanged();
    }
}
