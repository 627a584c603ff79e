/*
 * Lays out the explore screen as a fixed sequence of rows: an optional explore view, a subheader
 * that is always present, then an optional featured channel view and an optional category view.
 * The three optional rows are prebuilt views passed in through setters. Each setter rebuilds the
 * item list from whichever views are set and refreshes the whole adapter. Only the subheader is
 * inflated here.
 */
package com.dalmemex.client.widget;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmemex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the explore layout.
 */
public class ChannelsExploreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String logTag = getClass().getSimpleName();

    /**
     * Models an available view item for the RecyclerView.
     */
    public static class Item {
        /**
         * The view type this row uses, one of the constants below.
         */
        public final int type;

        Item(int t) {
            this.type = t;
        }
    }

    // DATA SOURCE
    private List<Item> items = new ArrayList<>();

    /**
     * Null means the matching row is left out.
     */
    private View exploreView;
    private View featuredChannelView;
    private View channelCategoriesView;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        switch (viewType) {
            // Each prebuilt view is wrapped as it is, so these types render exactly the view last
            // set.
            case ExploreView:
                holder = new PlainHolder(exploreView);
                break;
            case FeaturedChannelView:
                holder = new PlainHolder(featuredChannelView);
                break;
            case ChannelCategoriesView:
                holder = new PlainHolder(channelCategoriesView);
                break;
            case SubheaderView:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header_subheader_channel, parent, false);
                holder = new SubheaderHolder(view);
                break;
            default:
                // Any type not produced by rebuildItems ends up here.
                throw new IllegalArgumentException();
        }

        return holder;
    }

    /**
     * Nothing is bound per position: the supplied views arrive ready, and the subheader layout is
     * shown as inflated.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    private static final int ExploreView = 0;
    private static final int SubheaderView = 1;
    private static final int FeaturedChannelView = 2;
    private static final int ChannelCategoriesView = 3;

    /**
     * The order is fixed; with only the featured view set, the list becomes subheader then
     * featured channel.
     */
    private void rebuildItems() {

        List<Item> nItems = new ArrayList<>();

        if (exploreView != null) {
            nItems.add(new Item(ExploreView));
        }

        nItems.add(new Item(SubheaderView));

        if (featuredChannelView != null) {
            nItems.add(new Item(FeaturedChannelView));
        }
        if (channelCategoriesView != null) {
            nItems.add(new Item(ChannelCategoriesView));
        }

        // Replace old with new
        items = nItems;
    }

    /**
     * Each setter replaces its view, where null removes that row, and triggers a full refresh.
     */
    public void setExploreView(View header) {
        this.exploreView = header;
        rebuildItems();
        notifyDataSetChanged();
    }

    public void setFeaturedChannelView(View view) {
        this.featuredChannelView = view;

        rebuildItems();
        notifyDataSetChanged();
    }

    public void setChannelCategoriesView(View view) {
        this.channelCategoriesView = view;

        rebuildItems();
        notifyDataSetChanged();
    }

    class PlainHolder extends RecyclerView.ViewHolder {
        PlainHolder(View itemView) {
            super(itemView);
        }
    }

    class SubheaderHolder extends RecyclerView.ViewHolder {
        SubheaderHolder(View itemView) {
            super(itemView);
        }
    }

}
