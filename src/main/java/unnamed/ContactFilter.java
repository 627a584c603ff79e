package unnamed;

import android.widget.Filter;

import com.dalmemex.client.widget.MultipleInviteContactAdapter;
import com.dalmemex.util.ContactsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Filters the invitation list by number prefix or name; the first filtering keeps the unfiltered
 * list in the adapter, and an empty keyword shows it all again.
 */
public class ContactFilter extends Filter {
    private final MultipleInviteContactAdapter adapter;

    public ContactFilter(MultipleInviteContactAdapter adapter, List<ContactsUtils.ContactData> contacts) {
        this.adapter = adapter;
        if (contacts != null) {
            MultipleInviteContactAdapter.setContactList(adapter, contacts);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected FilterResults performFiltering(CharSequence constraint) {
        List<ContactsUtils.ContactData> all;
        synchronized (MultipleInviteContactAdapter.getLock(adapter)) {
            if (MultipleInviteContactAdapter.getContactList(adapter) == null) {
                MultipleInviteContactAdapter.setContactList(adapter, new ArrayList<>(MultipleInviteContactAdapter.getItems(adapter)));
            }
            all = new ArrayList<>(MultipleInviteContactAdapter.getContactList(adapter));
        }
        List<ContactsUtils.ContactData> found = all;
        if (constraint != null && constraint.length() > 0) {
            String keyword = constraint.toString().toLowerCase(Locale.ROOT);
            found = new ArrayList<>();
            for (ContactsUtils.ContactData contact : all) {
                if (contact.match(keyword)) {
                    found.add(contact);
                }
            }
        }
        FilterResults results = new FilterResults();
        results.values = found;
        results.count = found.size();
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        MultipleInviteContactAdapter.setItems(adapter, (List) results.values);
        adapter.notifyDataSetChanged();
    }
}
