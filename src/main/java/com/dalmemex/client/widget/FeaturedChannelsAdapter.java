/*
 * Shows featured channels in a RecyclerView, each row with the channel's thumbnail and display
 * name, and reports taps to an OnFeaturedChannelsListener with the row's position and the channel
 * id. The list has no default, so setChannelData must supply it before the RecyclerView asks for a
 * count; each call replaces the list and redraws every row.
 */
package com.dalmemex.client.widget;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalmemex.R;
import com.dalmemex.client.emoji.view.EmojiSubscriberView;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.response.RecommendedFriendsData;

import java.util.List;

public class FeaturedChannelsAdapter extends RecyclerView.Adapter {

    private List<RecommendedFriendsData> channels;
    private OnFeaturedChannelsListener listener;

    /**
     * There is one row type, so viewType is ignored.
     */
    @Override
    public FeaturedChannelsAdapter.Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View featuredItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_featured_channels, parent, false);

        return new Holder(featuredItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof Holder) {
            Holder viewHolder = ((Holder) holder);
            viewHolder.thumbnail.load(channels.get(position).getThumbnailUrl());
            viewHolder.name.setText(channels.get(position).getDisplayName());
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * The list is kept by reference, not copied, so later changes to it show only after another
     * notify call.
     */
    public void setChannelData(List<RecommendedFriendsData> data) {
        channels = data;
        notifyDataSetChanged();
    }

    public void setOnFeaturedChannelsListener(OnFeaturedChannelsListener listener) {
        this.listener = listener;
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RelativeLayout wrapper;
        ExtendedImageView thumbnail;
        EmojiSubscriberView name;

        public Holder(View itemView) {
            super(itemView);
            wrapper = (RelativeLayout) itemView.findViewById(R.id.channel_item_wrapper);
            thumbnail = (ExtendedImageView) itemView.findViewById(R.id.channel_profile_thumbnail);
            name = (EmojiSubscriberView) itemView.findViewById(R.id.channel_profile_name);
            // Only the wrapper layout takes clicks, not the whole row view.
            wrapper.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The layout position is the row the user saw and tapped, and it indexes the same
            // channels list to find the id.
            listener.onChannelItemClick(getLayoutPosition(), channels.get(getLayoutPosition()).getId());
        }
    }

    public interface OnFeaturedChannelsListener {
        void onChannelItemClick(int position, String itemId);
    }
}
