/*
 * Shows recommended users in a RecyclerView, followed by one instruction footer until the user
 * dismisses it. The dismissal is kept in the default shared preferences under
 * "explore_instruction", read once in the constructor and written by the footer's button. Item
 * count, view type and binding all rely on the footer sitting at the index just past the last
 * item, so with three users and the footer showing there are four rows and row 3 is the footer.
 * Taps on a user row go to the OnExploreListener with the row's position and the user's id.
 */
package com.dalmemex.client.widget;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.response.RecommendedFriendsData;

import java.lang.ref.WeakReference;
import java.util.List;

public class ExploreUserAdapter extends RecyclerView.Adapter {

    private final String className = this.getClass().getSimpleName();
    private List<RecommendedFriendsData> items;
    private final int viewTypeItem = 0;
    private final int viewTypeFooter = 1;
    private boolean instructionDismissed = false;
    private WeakReference<Activity> activityRef;

    private ExploreUserAdapter.OnExploreListener listener;

    public ExploreUserAdapter(Activity activity) {
        activityRef = new WeakReference<>(activity);
        // The stored flag decides whether the footer row is counted at all when the adapter is
        // first shown.
        instructionDismissed = PreferenceManager.getDefaultSharedPreferences(activityRef.get()).getBoolean("explore_instruction", false);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case viewTypeItem:
                View exploreItemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_explore, parent, false);

                viewHolder = new ExploreUserAdapter.ExploreItemViewHolder(exploreItemView);
                break;

            case viewTypeFooter:
                View exploreFooterView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_footer_explore, parent, false);

                viewHolder = new ExploreUserAdapter.FooterViewHolder(exploreFooterView);
                break;

            default:
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer's position equals items.size(), so this check leaves footer rows unbound;
        // they have no data to show.
        if (position < items.size()) {
            if (holder instanceof ExploreItemViewHolder) {
                ExploreItemViewHolder viewHolder = ((ExploreItemViewHolder) holder);
                RecommendedFriendsData data = items.get(position);

                if (data != null) {
                    viewHolder.name.setText(data.getDisplayName());

                    // Users without a thumbnail URL get the default person drawable instead.
                    if (data.getThumbnailUrl() == null) {
                        viewHolder.icon.load(R.drawable.ic_action_person_circle);
                    } else {
                        viewHolder.icon.load(data.getThumbnailUrl());
                    }
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId().hashCode();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // With no list yet the count is zero, so nothing, not even the footer, is shown before
        // setDisplayObject; this also keeps getItemViewType and onBindViewHolder from reading a
        // null list.
        if (items != null) {
            count = items.size();
            if (!instructionDismissed) count++;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the one position just past the data becomes a footer, and only while the
        // instruction is not dismissed.
        return position == items.size() && !instructionDismissed ? viewTypeFooter : viewTypeItem;
    }

    public void setDisplayObject(List<RecommendedFriendsData> data) {
        this.items = data;
        notifyDataSetChanged();
    }

    public void setOnExploreListener(ExploreUserAdapter.OnExploreListener listener) {
        this.listener = listener;
    }

    class ExploreItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ExtendedImageView icon;
        EmojiTextView name;

        public ExploreItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            icon = (ExtendedImageView) itemView.findViewById(R.id.explore_profile_icon);
            name = (EmojiTextView) itemView.findViewById(R.id.explore_profile_name);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // The adapter position is NO_POSITION while the row is being removed or the data
            // awaits a relayout, so the click is dropped instead of indexing the list.
            if (position == RecyclerView.NO_POSITION) return;
            listener.onExploreItemClick(position, items.get(position).getId());
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView okButton;

        public FooterViewHolder(View view) {
            super(view);
            okButton = (TextView) view.findViewById(R.id.btn_ok);
            okButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Dismiss and make it gone
            if (!instructionDismissed) {
                // The flag is set in memory first so getItemCount drops the footer right away;
                // apply writes the preference in the background, and the view is hidden so it
                // disappears even before the rebind.
                instructionDismissed = true;
                PreferenceManager.getDefaultSharedPreferences(activityRef.get()).edit()
                        .putBoolean("explore_instruction", true)
                        .apply();
                itemView.setVisibility(View.GONE);
            }
            // Force refresh because the layout won't appear automatically
            notifyDataSetChanged();
        }
    }

    public interface OnExploreListener {
        void onExploreItemClick(int position, String clickedItemId);
    }
}
