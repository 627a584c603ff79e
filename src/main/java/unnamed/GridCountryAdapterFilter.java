package unnamed;

import android.widget.Filter;

import com.dalmemex.client.widget.DalmemexConnectGridCountryAdapter;
import com.dalmemex.client.widget.DalmemexConnectGridCountryAdapter.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the countries (groups, and the other countries under the last group) whose name contains
 * the typed text; empty text restores the lists the adapter held at the first filtering.
 */
public class GridCountryAdapterFilter extends Filter {
    private final DalmemexConnectGridCountryAdapter adapter;
    private List<Data> countries;
    private List<Data> others;

    public GridCountryAdapterFilter(DalmemexConnectGridCountryAdapter adapter, Object unused) {
        this.adapter = adapter;
    }

    @Override
    protected synchronized FilterResults performFiltering(CharSequence constraint) {
        if (countries == null) {
            countries = new ArrayList<>();
            others = new ArrayList<>();
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                countries.add(adapter.getGroup(g));
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    others.add(adapter.getChild(g, c));
                }
            }
        }
        String text = constraint == null ? "" : constraint.toString().toLowerCase();
        List<List<Data>> kept = new ArrayList<>();
        kept.add(matching(countries, text));
        kept.add(matching(others, text));
        FilterResults results = new FilterResults();
        results.values = kept;
        results.count = kept.get(0).size() + kept.get(1).size();
        return results;
    }

    private static List<Data> matching(List<Data> list, String text) {
        List<Data> out = new ArrayList<>();
        for (Data d : list) {
            if (text.isEmpty() || d.country.name.toLowerCase().contains(text)) {
                out.add(d);
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        List<List<Data>> kept = (List<List<Data>>) results.values;
        adapter.setCountryData(kept.get(0), kept.get(1));
        adapter.notifyDataSetChanged();
    }
}
