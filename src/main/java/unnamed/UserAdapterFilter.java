package unnamed;

import android.widget.Filter;

import com.dalmemex.client.widget.DalmemexConnectUserAdapter;
import com.dalmemex.util.CCBreakdownHelper.DalmemexConnectUuid;

import java.util.ArrayList;
import java.util.List;

/** Keeps the connect users whose name contains the typed text (any case); empty text restores all. */
public class UserAdapterFilter extends Filter {
    private final DalmemexConnectUserAdapter adapter;

    public UserAdapterFilter(DalmemexConnectUserAdapter adapter, Object unused) {
        this.adapter = adapter;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        List<DalmemexConnectUuid> all;
        synchronized (DalmemexConnectUserAdapter.getLock(adapter)) {
            if (DalmemexConnectUserAdapter.getOriginalData(adapter) == null) {
                List<DalmemexConnectUuid> items = DalmemexConnectUserAdapter.getItems(adapter);
                DalmemexConnectUserAdapter.setOriginalData(adapter, items == null ? new ArrayList<DalmemexConnectUuid>() : new ArrayList<>(items));
            }
            all = new ArrayList<>(DalmemexConnectUserAdapter.getOriginalData(adapter));
        }
        List<DalmemexConnectUuid> kept = new ArrayList<>();
        String text = constraint == null ? "" : constraint.toString().toLowerCase();
        for (DalmemexConnectUuid user : all) {
            if (text.isEmpty() || (user.profileName != null && user.profileName.toLowerCase().contains(text))) {
                kept.add(user);
            }
        }
        FilterResults results = new FilterResults();
        results.values = kept;
        results.count = kept.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        DalmemexConnectUserAdapter.setItems(adapter, (List) results.values);
        adapter.notifyDataSetChanged();
    }
}
