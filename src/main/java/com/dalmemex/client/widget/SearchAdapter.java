/*
 * RecyclerView adapter that shows ProfileItem rows (thumbnail, name, status) and narrows them with
 * an Android Filter. items is the list currently bound; the first filter run copies it into
 * filteredItems, which then serves as the full list that every later query searches. Filter runs
 * performFiltering on a worker thread and publishResults on the UI thread; publishResults swaps
 * items for the result and tells the click listener whether the result is empty. Row clicks report
 * the adapter position to the same listener.
 */
package com.dalmemex.client.widget;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;

import com.dalmemex.R;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.widget.view.ExtendedImageView;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private final String className = SearchAdapter.this.getClass().getSimpleName();
private SearchFilter filter;
    private OnItemClickListener itemClickListener;
    /**
     * Guards the copies of items into filteredItems and of filteredItems into a result, which
     * happen on the filter's worker thread.
     */
    private final Object lock = new Object();
    private List<ProfileItem> items;
    /**
     * Full-list snapshot, taken once on the first filter; a later setSearchObject changes only
     * items, not this snapshot.
     */
    private List<ProfileItem> filteredItems;

    public interface OnItemClickListener {
        public void onSearchItemClick(int position);
        public void onSearchResultCallback(boolean value);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.list_item_youtubers_badge, viewGroup, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Binds from items, which after filtering holds the filter result, so positions refer to
        // the visible list.
        final ProfileItem item = getItem(position);
        ((Holder) viewHolder).icon.load(item.getThumbnailUrl());
        ((Holder) viewHolder).title.setText(item.getProfileName());
        ((Holder) viewHolder).subtitle.setText(item.getProfileStatus());

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }


    /**
     * Replaces the bound list and redraws; the list is stored as given, not copied.
     */
    public void setSearchObject(List<ProfileItem> results) {
        this.items = results;
        notifyDataSetChanged();
    }

    public ProfileItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return (null != items ? items.size() : 0);
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ExtendedImageView icon;
        EmojiTextView title;
        EmojiTextView subtitle;
        ImageView onlineStatus;

        public Holder(View v) {
            super(v);
            v.setOnClickListener(this);
            title = (EmojiTextView) v.findViewById(R.id.contact_title);
            subtitle = (EmojiTextView) v.findViewById(R.id.contact_subtitle);
            icon = (ExtendedImageView) v.findViewById(R.id.subject_icon);
            onlineStatus = (ImageView) v.findViewById(R.id.online_status);
        }

        @Override
        public void onClick(View v) {
            // Can be RecyclerView.NO_POSITION (-1) while the row is being removed; it is passed on
            // unchanged.
            int position = getAdapterPosition();
            if (itemClickListener != null)
                itemClickListener.onSearchItemClick(position);
        }
    }


    public Filter getFilter() {
        if (filter == null) {
            filter = new SearchFilter();
        }
        return filter;
    }

    class SearchFilter extends Filter {

        private SearchFilter() {
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            if  (filteredItems == null) {
                synchronized (lock) {
                    filteredItems = new ArrayList<ProfileItem>(items);
                }
            }
            if (constraint != null && constraint.length() != 0)
            {
                String       searchItem   = constraint.toString().toLowerCase();
                searchItem = searchItem.replaceAll("\\+", "");
                int          count        = filteredItems.size();
                ArrayList    resultItems  = new ArrayList<ProfileItem>();
                ProfileItem   currentItem;

                for (int position = 0; position < count; ++ position)
                {
                    currentItem = filteredItems.get(position);
                   if(currentItem.match(searchItem)) resultItems.add(currentItem);
                }

                results.values = resultItems;
                results.count  = resultItems.size();
            }
            else
            {
                ArrayList recordList = null;
                synchronized (lock)
                {
                    recordList = new ArrayList<ProfileItem>(filteredItems);
                }

                results.values = recordList;
                results.count  = recordList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // items is replaced even by a null result, but only a non-null one triggers the
            // callback (true means no matches) and a redraw; the listener must be set, as it is
            // called without a null check.
            items = (List<ProfileItem>)results.values;
            if(items !=null){
                if(items.size()<=0) itemClickListener.onSearchResultCallback(true);
                else itemClickListener.onSearchResultCallback(false);
                     notifyDataSetChanged();
            }
        }
    }
}
