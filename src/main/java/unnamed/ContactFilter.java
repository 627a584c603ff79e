package unnamed;

import android.widget.BaseAdapter;
import android.widget.Filter;

import com.dalmemex.client.widget.InviteContactAdapter;
import com.dalmemex.client.widget.MultipleInviteContactAdapter;
import com.dalmemex.util.ContactsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Filters an invitation list (MultipleInviteContactAdapter's or InviteContactAdapter's) by number
 * prefix or name; the first filtering keeps the unfiltered list in the adapter, and an empty keyword
 * shows it all again.
 */
public class ContactFilter extends Filter {
    private final BaseAdapter adapter;
    private final MultipleInviteContactAdapter multiple;
    private final InviteContactAdapter single;

    public ContactFilter(MultipleInviteContactAdapter adapter, List<ContactsUtils.ContactData> contacts) {
        this(adapter, adapter, null, contacts);
    }

    public ContactFilter(InviteContactAdapter adapter, List<ContactsUtils.ContactData> contacts) {
        this(adapter, null, adapter, contacts);
    }

    private ContactFilter(BaseAdapter adapter, MultipleInviteContactAdapter multiple, InviteContactAdapter single,
                          List<ContactsUtils.ContactData> contacts) {
        this.adapter = adapter;
        this.multiple = multiple;
        this.single = single;
        if (contacts != null) {
            setAll(contacts);
        }
    }

    private Object lock() {
        return multiple != null ? MultipleInviteContactAdapter.getLock(multiple) : InviteContactAdapter.getLock(single);
    }

    @SuppressWarnings("unchecked")
    private List<ContactsUtils.ContactData> all() {
        return multiple != null ? MultipleInviteContactAdapter.getContactList(multiple) : InviteContactAdapter.getFilteredObjects(single);
    }

    private void setAll(List<ContactsUtils.ContactData> list) {
        if (multiple != null) MultipleInviteContactAdapter.setContactList(multiple, list);
        else InviteContactAdapter.setFilteredObjects(single, list);
    }

    private void setShown(List<ContactsUtils.ContactData> list) {
        if (multiple != null) MultipleInviteContactAdapter.setItems(multiple, list);
        else single.setObjects(list);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected FilterResults performFiltering(CharSequence constraint) {
        List<ContactsUtils.ContactData> all;
        synchronized (lock()) {
            if (all() == null) {
                setAll(new ArrayList<>(multiple != null ? MultipleInviteContactAdapter.getItems(multiple) : InviteContactAdapter.getObjects(single)));
            }
            all = new ArrayList<>(all());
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
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        setShown((List<ContactsUtils.ContactData>) results.values);
        adapter.notifyDataSetChanged();
    }
}
