/*
 * Shows a checkable contact list in a RecyclerView, with a header slot before the contacts and a
 * footer slot after them, and narrows it by name through a Filter. filteredItems holds the full
 * list given to setContactItem and is what every filter pass reads. contactItems holds the rows
 * currently shown and is replaced by each filter result. Filtering copies references, so toggling
 * a shown item updates the same object in the full list. Each check change recounts selections
 * over the full list, enforces the cap and reports to the listener.
 */
package com.dalmemex.client.app.contact;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;

import com.dalmemex.R;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.client.widget.view.ExtendedImageView;

import java.util.ArrayList;
import java.util.Locale;

public class ContactAdapterRevamp extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    private final String TAG = this.getClass().getSimpleName();

    private final int headerViewType = 0x01;
    /**
     * Guards the copies made from filteredItems in performFiltering, which runs off the main
     * thread.
     */
    private final Object lock = new Object();
    /**
     * Compared with the checked count plus one in onCheckedChanged, so at most 48 contacts can
     * stay checked.
     */
    private final int maxSelection = 50 - 1;

    private View headerView, footerView;
    private ArrayList<ContactItem> contactItems, filteredItems;
    /**
     * Set only by the two-argument setContactItem; the check handler recounts from the items
     * instead of reading this.
     */
    private int checkedCount = 0;

    private ContactAdapterRevamp.OnItemClickListener listener;

    public ContactAdapterRevamp() {
        contactItems = new ArrayList<>();
    }

    public void setListener(ContactAdapterRevamp.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;

        // 0x02 is the header, 0x03 the footer and 0x04 a contact row, matching what
        // getItemViewType returns.
        switch (viewType) {
            case 0x02:
                holder = new ContactAdapterRevamp.HeaderHolder(headerView);
                break;
            case 0x03:
                holder = new ContactAdapterRevamp.FooterHolder(footerView);
                break;
            case 0x04:
                holder = new ContactAdapterRevamp.ItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_contact, viewGroup, false));
                break;

            default:
                throw new IllegalArgumentException();
        }

        return holder;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        switch (holder.getItemViewType()) {
            case 0x04:
                ItemHolder itemHolder = (ItemHolder) holder;

                // Clears the image before the holder is reused, so a recycled row does not briefly
                // show the previous contact's picture.
                itemHolder.icon.clear();
                break;
        }

        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0x04:
                ItemHolder itemHolder = (ItemHolder) holder;
                // Position 0 is the header slot, so adapter position 1 maps to index 0 of the
                // shown list.
                ContactItem item = contactItems.get(position - 1);

                if (item != null) {
                    itemHolder.title.setText(item.name);
                    itemHolder.subtitle.setText(item.status);
                    itemHolder.icon.load(item.thumbnailUrl);

                    // The listener is detached while restoring the stored state, so rebinding a
                    // row does not run onCheckedChanged, recount and notify the listener.
                    itemHolder.checkBox.setOnCheckedChangeListener(null);
                    itemHolder.checkBox.setChecked(item.isChecked);
                    itemHolder.checkBox.setOnCheckedChangeListener(itemHolder);
                }

                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with three contacts getItemCount is 5: position 0 is the header, position 4
        // the footer and positions 1 to 3 are contacts. With neither view set, every position is
        // reported as a contact row.
        if (headerView != null || footerView != null)
            return position == 0 ? 0x02 : position == (getItemCount() - 1) ? 0x03 : 0x04;
        else
            return 0x04;
    }

    /**
     * The same list object becomes both the shown list and the full list until the first filter
     * result replaces the shown one with a copy.
     */
    public void setContactItem(ArrayList<ContactItem> items) {
        this.contactItems = items;
        this.filteredItems = items;

        notifyDataSetChanged();
    }

    public void setContactItem(ArrayList<ContactItem> items, int checkedCount) {
        this.contactItems = items;
        this.filteredItems = items;
        this.checkedCount = checkedCount;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Two slots are always counted, one for the header and one for the footer, whether or not
        // those views were set.
        return contactItems.size() + 2;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // Filter delivers this on the main thread. It swaps only the shown list; the full
                // list in filteredItems is left as it was.
                contactItems = (ArrayList<ContactItem>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults results = new Filter.FilterResults();

                // The no-argument constructor sets only contactItems, so the first filter pass
                // takes its full list from whatever is shown at that moment.
                if(filteredItems == null) {
                    synchronized(lock) {
                        filteredItems = new ArrayList<>(contactItems);
                    }
                }

                // A null or empty query restores a fresh copy of the full list.
                if(constraint == null || constraint.length() == 0) {
                    synchronized(lock) {
                        ArrayList<ContactAdapterRevamp.ContactItem> res = new ArrayList<>(filteredItems);
                        results.values = res;
                        results.count = res.size();
                    }
                } else {
                    ArrayList<ContactAdapterRevamp.ContactItem> res = new ArrayList<>();
                    for(ContactAdapterRevamp.ContactItem item : filteredItems) {
                        // Both the query and the name are lowercased in the device locale, so the
                        // match is a case-insensitive substring test. For example, "ann" matches
                        // "Joanna".
                        String txt = constraint.toString().toLowerCase(Locale.getDefault());

                        String contactItemName = item.name.toLowerCase(Locale.getDefault());

                        if(contactItemName.contains(txt)) {
                            res.add(item);
                        }
                    }

                    results.values = res;
                    results.count = res.size();
                }

                return results;
            }
        };
    }

    public interface OnItemClickListener {
        void onItemClick(ArrayList<ContactItem> list, int count);
    }

    public static class ContactItem implements Parcelable {

        public String chatId, name, status, thumbnailUrl;
        public boolean isChecked;

        public ContactItem(ProfileItem item) {
            this(item.chatId, item.getProfileName(), item.getProfileStatus(), item.getThumbnailUrl(), false);
        }

        public ContactItem(String id, String name, String status, String thumbnail, boolean checked) {
            this.chatId = id;
            this.name = name;
            this.status = status;
            this.thumbnailUrl = thumbnail;
            this.isChecked = checked;
        }

        public void setChecked(boolean checked) {
            this.isChecked = checked;
        }

        /**
         * Unlike the adapter's filter, this test is case-sensitive and is false when either the
         * value or the name is empty.
         */
        protected boolean match(String value) {
            return !TextUtils.isEmpty(value) && !TextUtils.isEmpty(name) && name.contains(value);
        }

        /**
         * Must read the fields in the same order that writeToParcel writes them, or values land in
         * the wrong fields.
         */
        public ContactItem(Parcel item) {
            chatId = item.readString();
            name = item.readString();
            status = item.readString();
            thumbnailUrl = item.readString();

            // The flag travels as an int, 1 for checked and 0 otherwise.
            isChecked = item.readInt() == 1;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel item, int i) {
            item.writeString(chatId);
            item.writeString(name);
            item.writeString(status);
            item.writeString(thumbnailUrl);
            item.writeInt(isChecked ? 1 : 0);
        }

        public static final Parcelable.Creator<ContactItem> CREATOR = new Parcelable.Creator<ContactItem>() {
            @Override
            public ContactItem createFromParcel(Parcel in) {
                return new ContactItem(in);
            }

            @Override
            public ContactItem[] newArray(int size) {
                return new ContactItem[size];
            }
        };
    }

    class HeaderHolder extends RecyclerView.ViewHolder {

        public HeaderHolder(View view) {
            super(view);
        }
    }

    class FooterHolder extends RecyclerView.ViewHolder {

        public FooterHolder(View view) {
            super(view);
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        private ViewGroup wrapper;
        private CheckBox checkBox;
        private ExtendedImageView icon;
        private EmojiTextView title, subtitle;

        public ItemHolder(View v) {
            super(v);

            wrapper = ViewUtils.findViewById(v, R.id.contact_item_wrapper);
            checkBox = ViewUtils.findViewById(v, R.id.checkbox);
            icon = ViewUtils.findViewById(v, R.id.subject_icon);
            subtitle = ViewUtils.findViewById(v, R.id.contact_subtitle);
            title = ViewUtils.findViewById(v, R.id.contact_title);

            // Only the row wrapper gets a click listener; clicking it toggles the checkbox, which
            // runs onCheckedChanged.
            wrapper.setOnClickListener(this);
            checkBox.setOnCheckedChangeListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.checkbox:
                case R.id.contact_item_wrapper:
                    checkBox.toggle();
                    break;
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton view, boolean checked) {
            // The header occupies position 0, so one is subtracted to index the shown list.
            int itemPosition = getAdapterPosition() - 1;
            contactItems.get(itemPosition).setChecked(checked);

            // Checked items in the full, unfiltered list are counted, including hidden ones.
            int totalVisibleItems = 0;
            for (ContactAdapterRevamp.ContactItem items : filteredItems != null ? filteredItems : contactItems)
                totalVisibleItems = items.isChecked ? totalVisibleItems + 1 : totalVisibleItems;

            // For example, with 48 contacts already checked, checking one more gives a count of 49
            // and totalSelect 50, which exceeds 49. The check is undone and the reported count
            // drops back to 48.
            int totalSelect = (totalVisibleItems + 1);
            if (totalSelect > maxSelection) {
                contactItems.get(itemPosition).setChecked(false);
                // The checkbox listener is still attached, so this call re-enters onCheckedChanged
                // with false. That inner call recounts and notifies the listener before the outer
                // call continues.
                view.setChecked(false);

                totalVisibleItems = totalVisibleItems - 1;
            }

            // The listener always receives the full list and its checked count, never just the
            // filtered rows.
            listener.onItemClick(filteredItems != null ? filteredItems : contactItems, totalVisibleItems);
        }
    }
}
