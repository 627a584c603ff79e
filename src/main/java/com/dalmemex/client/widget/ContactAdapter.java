package com.dalmemex.client.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.widget.view.ExtendedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact adapter is used to list contact list with their display name and icon for contact and
 * group creation. It has two modes single selection (0) and multiple selection(1).
 *
 */

public class ContactAdapter extends BaseAdapter {
    // Selection mode for listing uses while creation.
    public static final int SELECTION_SINGLE = 0;
    public static final int SELECTION_MULTIPLE = 1;

    private int selectionMode = SELECTION_SINGLE;

    private Context context;
    private ArrayList<String> selectedList;
    private List<ProfileItem> displayItems;
    private LayoutInflater inflater;

    private ContactFilter filter;
    private List<ProfileItem> allItems;
    private final Object lock = new Object();

    /**
     * A value of zero or less turns the limit off in the checkbox listener. A positive value caps
     * the size of selectedList, and ids that were already selected count toward it.
     */
    private int maxCheckedItems = 49; // default value

    private CharSequence groupFullMessage;

    private Handler handler = null;

    private boolean showOnlineStatus;
    private List<String> onlineJids = new ArrayList<>();

    /**
     * Only displayItems is set from allItems here, so the allItems field stays null until the
     * first filtering takes its snapshot. selectedList is kept by reference, so checking boxes
     * changes the caller's list directly.
     */
    public ContactAdapter(Context context, int selectionMode, ProfileManager profileManager,
                          List<ProfileItem> allItems,
                          ArrayList<String> selectedList) {
        this.context = context;
        this.displayItems = allItems;
        this.selectedList = selectedList;
        this.selectionMode = selectionMode;
        this.inflater = LayoutInflater.from(this.context);

        groupFullMessage = this.context.getString(R.string.group_is_full);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setMaxCheckedItem(int maxCheckedItem) {
        this.maxCheckedItems = maxCheckedItem;
    }

    @Override
    public int getCount() {
        return displayItems.size();
    }

    @Override
    public ProfileItem getItem(int position) {
        return displayItems.get(position);
    }

    public int getPosition(ProfileItem item) {
        return displayItems.indexOf(item);
    }

    @Override
    public long getItemId(int position) {
        return displayItems.get(position).id;
    }

    // created a viewHolder class for view item
    static class ContactViewHolder {
        public ExtendedImageView icon;
        public EmojiTextView title;
        public EmojiTextView subtitle;
        /**
         * Filled only in multiple mode; single-mode holders leave it null.
         */
        public CheckBox checkBox;
        /**
         * Filled only in single mode; multiple-mode holders leave it null and never touch it.
         */
        public View onlineStatus;
    }

    /**
     * The mode is set only in the constructor, so every recycled view was built by the same branch
     * and its holder has the fields that branch reads.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //Check if selection mode is single or multiple list view.
        return (SELECTION_MULTIPLE == selectionMode ? getMultipleView(position, convertView, parent)
                : getSingleView(position, convertView, parent));
    }

    /**
     * This function return view by inflating the layout and set viewHolder associated with the view.
     * ViewHolder is used for stored the reference to view element which is inflated.
     * And maintain this view element only for single selection mode (Send Message, Chat thread)
     */
    private View getSingleView(int position, View convertView, ViewGroup parent) {
        // view element is null
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_contact, parent, false);
            ContactViewHolder holder = new ContactViewHolder();
            holder.icon = (ExtendedImageView) convertView.findViewById(R.id.subject_icon);
            holder.title = (EmojiTextView) convertView.findViewById(R.id.contact_title);
            holder.subtitle = (EmojiTextView) convertView.findViewById(R.id.contact_subtitle);
            holder.onlineStatus = convertView.findViewById(R.id.online_status);
            // The checkbox is hidden rather than removed, so both modes can share one row layout.
            convertView.findViewById(R.id.checkbox).setVisibility(View.GONE);
            convertView.setTag(holder);
        }

        ContactViewHolder holder = (ContactViewHolder) convertView.getTag();

        ProfileItem entry = getItem(position);
        // Set profile name
        ViewUtils.setProfileName(holder.title, holder.subtitle, entry);
        // Set profile thumbnail/icon
        holder.icon.load(entry.getThumbnailUrl());

        // Show online status is true
        if (showOnlineStatus) {
            holder.onlineStatus.setVisibility(View.VISIBLE);
            holder.onlineStatus.setBackgroundResource((isOnline(entry.chatId) ?
                    R.drawable.online_status_bg : R.drawable.offline_status_bg));

        } else {
            // INVISIBLE keeps the indicator's space, so rows have the same layout whether or not
            // statuses are shown.
            holder.onlineStatus.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * This function return view by inflating the layout and set viewHolder associated with the view.
     * ViewHolder is used for stored the reference to view element which is inflated.
     * And maintain this view element only for multiple selection mode (Group Creation)
     */
    private View getMultipleView(int position, View convertView, ViewGroup parent) {
        // view element is null
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_contact, parent, false);
            ContactViewHolder holder = new ContactViewHolder();
            holder.icon = (ExtendedImageView) convertView.findViewById(R.id.subject_icon);
            holder.title = (EmojiTextView) convertView.findViewById(R.id.contact_title);
            holder.subtitle = (EmojiTextView) convertView.findViewById(R.id.contact_subtitle);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            // This listener is attached once per inflated view and reads the row from the checkbox
            // tag. Each bind resets that tag, so a recycled view always acts on its current row.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int position = (Integer) buttonView.getTag();
                    ProfileItem profile = displayItems.get(position);

                    // If list item is checked
                    if (isChecked) {
                        // Check if it is not present in selected list then
                        if (!selectedList.contains(profile.chatId)) {
                            // With the default of 49 and 49 ids already selected, count becomes
                            // 50. The box is then unchecked again and the toast is shown.
                            // Unchecking re-enters this listener with isChecked false, which
                            // removes an id that is not in the list and sends message 110 a second
                            // time.
                            int count = selectedList.size();
                            // Check if maximum checked items count is greater than 0
                            if (maxCheckedItems > 0) {
                                // increase the count by one of selected item.
                                count = count + 1;

                                if (count > maxCheckedItems) { // check if count is greater
                                    buttonView.setChecked(false);
                                    Toast.makeText(context, groupFullMessage,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    selectedList.add(profile.chatId);
                                }
                            } else {
                                selectedList.add(profile.chatId);
                            }
                        }
                    } else {
                        selectedList.remove(profile.chatId);
                    }

                    // Sent after every state change, including one rejected by the limit. Nothing
                    // is sent while no handler is set.
                    if (null != handler) {
                        handler.sendEmptyMessage(110);
                    }
                }
            });

            // Tapping the row toggles the checkbox, so it goes through the same limit and
            // selection logic as a direct tap.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactViewHolder holder = (ContactViewHolder) v.getTag();
                    holder.checkBox.toggle();
                }
            });

            convertView.setTag(holder);
        }

        ContactViewHolder holder = (ContactViewHolder) convertView.getTag();

        ProfileItem entry = getItem(position);
        // Set profile name
        ViewUtils.setProfileName(holder.title, holder.subtitle, entry);
        // Set thumbnail
        holder.icon.load(entry.getThumbnailUrl());
        // Set checkbox tag
        holder.checkBox.setTag(position);

        holder.checkBox.setClickable(true);
        holder.checkBox.setEnabled(true);
        // setChecked fires the listener when the state flips, so the tag must already hold this
        // position. Binding never changes the selection: a checked id is already present and an
        // unchecked one is absent. The handler may still receive message 110.
        holder.checkBox.setChecked(null != selectedList && selectedList.contains(entry.chatId));
        return convertView;
    }

    /**
     * No notification is sent here. If the filter has already taken its snapshot, the snapshot is
     * rebuilt from the new list so that later queries search the new items.
     */
    public void setDisplayObjects(List<ProfileItem> displayItems) {
        synchronized (lock) {
            this.displayItems = displayItems;

            if (null != this.allItems) {
                this.allItems.clear();
                this.allItems = new ArrayList<>(this.displayItems);
            }
        }

    }

    public ArrayList<String> getSelectedList() {
        return selectedList;
    }

    public void setSelectedList(ArrayList<String> selectedList) {
        this.selectedList = selectedList;
    }

    public Filter getFilter() {

        if (null == filter) {
            filter = new ContactFilter();
        }
        return filter;
    }

    /**
     * This custom filter do the custom filtering for dalmemex profiles.
     */
    class ContactFilter extends Filter {

        // The snapshot that the most recent filtering read from.
        private List<ProfileItem> filteredFrom;

        /**
         * This function is responsible for filtering operation and return back the filtered objects in FilterResults object.
         */
        @SuppressLint("DefaultLocale")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults results = new FilterResults();

            // Before filtering check if allItems is null then set all the values to allItems and
            // later all the filtering will apply on this allItems objects. So, this will helps to
            // maintain all the items for live filtering.
            if (null == allItems) {
                // The first filtering snapshots the current display list. Later queries filter
                // that snapshot rather than the narrowed display list, so widening a query brings
                // items back.
                synchronized (lock) {
                    allItems = new ArrayList<>(displayItems);
                }
            }

            // If constraint object is null, empty or only "+" then return all items
            if (null == constraint || constraint.length() == 0 || constraint.equals("+")) {

                ArrayList<ProfileItem> _items;
                synchronized (lock) {
                    _items = new ArrayList<ProfileItem>(allItems);
                    filteredFrom = allItems;
                }
                results.values = _items;
                results.count = _items.size();

            } else {

                // Filter constraint logic goes here...
                String searchStr = constraint.toString().toLowerCase().replaceAll("\\+", "");

                final List<ProfileItem> values;
                synchronized (lock) {
                    values = new ArrayList<ProfileItem>(allItems);
                    filteredFrom = allItems;
                }
                final int count = values.size();

                final ArrayList<ProfileItem> newValues = new ArrayList<ProfileItem>();

                for (int i = 0; i < count; i++) {
                    final ProfileItem contact = values.get(i);
                    if (contact.match(searchStr)) {
                        newValues.add(contact);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        /**
         * While publishing the results make sure that results object should not be null and
         * it should have some data then notify dat set changed otherwise call
         * notify data set invalidate.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // results.values is always a new list built by performFiltering, so displayItems never
            // shares storage with the snapshot. An empty result invalidates the list instead of
            // reporting a change.
            synchronized (lock) {
                if (filteredFrom != allItems) {
                    return;
                }
            }
            displayItems = (List<ProfileItem>) results.values;

            if (results != null && results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    public void setShowOnlineStatus(boolean showOnlineStatus) {
        this.showOnlineStatus = showOnlineStatus;
    }

    /**
     * The ids are copied into the adapter's own list, so later edits to jids have no effect here.
     * A null argument throws, and visible rows are not refreshed.
     */
    public void setOnlineJidList(List<String> jids) {
        this.onlineJids.clear();
        this.onlineJids.addAll(jids);
    }

    private boolean isOnline(String jid) {
        return onlineJids.contains(jid);
    }
}
