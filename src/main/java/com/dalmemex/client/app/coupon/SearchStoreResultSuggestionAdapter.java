/*
 * Shows coupon store suggestions in a horizontal list and asks a listener for more data as the
 * user nears the end. The constructor attaches a scroll listener that acts only on rightward
 * scrolls: it compares the layout manager's item count with the last visible position, calls
 * onLoadMoreData and then blocks further calls through the loading flag until setLoaded clears it.
 * A row tap is turned back into the model at that adapter position and passed to
 * onSuggestionItemClick. setSuggestionList swaps the whole backing list and redraws.
 */
package com.dalmemex.client.app.coupon;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmemex.R;
import com.dalmemex.client.emoji.view.EmojiSubscriberView;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.response.coupon.CouponStoreResponseModel;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchStoreResultSuggestionAdapter extends RecyclerView.Adapter<SearchStoreResultSuggestionAdapter.Holder> {

    private final String className = getClass().getSimpleName();
    private List<CouponStoreResponseModel> suggestions;

    private searchStoreResultSuggestionListener listener;

    /**
     * Number of items still ahead of the last visible one at which more data is requested.
     */
    private int loadMoreThreshold = 10;
    /**
     * Set when a load is requested and cleared only by setLoaded, so the caller must call
     * setLoaded after each load or no further requests are made.
     */
    private AtomicBoolean loading;

    private int itemCount = 0;
    private int lastVisiblePosition = 0;

    public SearchStoreResultSuggestionAdapter(List<CouponStoreResponseModel> suggestions, RecyclerView resultsView) {
        this.suggestions = suggestions;
        this.loading = new AtomicBoolean(false);

        resultsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                //horizontal scroll right
                if (dx <= 0) return;

                // The layout manager is read on every scroll, and the cast needs the list to use a
                // LinearLayoutManager; any other manager throws ClassCastException here.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                itemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                // Example: 25 items with item 15 last visible gives 25 <= 15 + 10, so a load is
                // requested; with item 14 last visible it is not.
                if (!loading.get() && itemCount <= (lastVisiblePosition + loadMoreThreshold)) {
                    if (listener != null) {
                        listener.onLoadMoreData();
                    }

                    // Set even when no listener is attached, so requests stay blocked until
                    // setLoaded is called.
                    loading.set(true);
                }
            }
        });
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_coupon_search_store_result_horizontal, parent, false));
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        CouponStoreResponseModel suggestion = suggestions.get(position);

        holder.thumbnail.load(suggestion.getLogoUrl());
        holder.nameView.setText(suggestion.getStoreName());
    }

    public void setSearchStoreResultSuggestionListener(
            searchStoreResultSuggestionListener listener) {
        this.listener = listener;
    }

    public void setLoaded() {
        loading.set(false);
    }

    public void setSuggestionList(List<CouponStoreResponseModel> suggestions) {
        this.suggestions = suggestions;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    public interface searchStoreResultSuggestionListener {
        void onSuggestionItemClick(CouponStoreResponseModel model);

        void onLoadMoreData();
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ExtendedImageView thumbnail;
        EmojiSubscriberView nameView;

        public Holder(View itemView) {
            super(itemView);
            thumbnail = (ExtendedImageView) itemView.findViewById(R.id.store_suggestion_thumbnail);
            nameView = (EmojiSubscriberView) itemView.findViewById(R.id.store_suggestion_name);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                int pos = getAdapterPosition();
                // Ignores taps while the adapter position is unknown, or when it lies past the end
                // of a list that was replaced by a shorter one.
                if (RecyclerView.NO_POSITION != pos && pos >= 0 && pos < suggestions.size()) {
                    listener.onSuggestionItemClick(suggestions.get(pos));
                }
            }
        }
    }
}
