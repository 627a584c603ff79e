package unnamed;

import android.widget.Filter;

import com.dalmemex.client.widget.TelecomAdapter;
import com.dalmemex.util.TelecomUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Keeps the operators whose name contains the query (any case); the full list is kept aside on first use. */
public class TelecomFilter extends Filter {
    private final TelecomAdapter adapter;

    public TelecomFilter(TelecomAdapter adapter, Object unused) {
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        List<TelecomUtils.TelecomData> all;
        synchronized (TelecomAdapter.getLock(adapter)) {
            if (TelecomAdapter.getFilteredList(adapter) == null) {
                TelecomAdapter.setFilteredList(adapter, new ArrayList<>(TelecomAdapter.getTelecomList(adapter)));
            }
            all = new ArrayList<TelecomUtils.TelecomData>(TelecomAdapter.getFilteredList(adapter));
        }
        List<TelecomUtils.TelecomData> out = new ArrayList<>();
        String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
        for (TelecomUtils.TelecomData data : all) {
            if (data.operator != null && data.operator.toLowerCase(Locale.ROOT).contains(query)) {
                out.add(data);
            }
        }
        FilterResults results = new FilterResults();
        results.values = out;
        results.count = out.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        TelecomAdapter.setTelecomList(adapter, (List) results.values);
        adapter.notifyDataSetChanged();
    }
}
