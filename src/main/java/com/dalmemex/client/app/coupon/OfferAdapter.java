/*
 * Displays offers as a placeholder header at position 0, one row per list entry, and a loading row
 * that is always last, so the item count is the list size plus two. A scroll listener added in the
 * constructor asks the CouponListener for more when the user scrolls down near the end. A loading
 * flag blocks repeat requests until onLoadFinished clears it. The constructor reads the layout
 * manager from the RecyclerView, so one must be set before the adapter is built. Taps on offer
 * rows map the adapter position back to the list and are passed to onItemClick.
 */
package com.dalmemex.client.app.coupon;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.response.coupon.CouponOfferResponseModel;

import java.util.ArrayList;
import java.util.List;

public class OfferAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = OfferAdapter.class.getSimpleName();
    /**
     * True from a triggered load until onLoadFinished, blocking repeat onLoadMore calls while
     * scrolling.
     */
    private boolean loading = false;
    /**
     * How many rows before the end the next load starts.
     */
    private int loadMoreThreshold = 3;
    private boolean footerShown = true;
    private List<CouponOfferResponseModel> displayObjects = new ArrayList<>();
    private CouponListener couponListener;

    public OfferAdapter(RecyclerView recyclerView) {
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls can trigger a load.
                if (dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    // Example: with 20 items, 5 children laid out and the first visible at 12, 20
                    // - 5 = 15 <= 12 + 3 = 15, so the next page is requested.
                    if (!loading && totalItemCount - visibleItemCount <= firstVisibleItem + loadMoreThreshold) {
                        if (couponListener != null) {
                            couponListener.onLoadMore();
                        }
                        // Set even when no listener is attached, so nothing fires again until
                        // onLoadFinished.
                        loading = true;
                    }
                }
            }
        });
    }

    public void setDisplayObject(List<CouponOfferResponseModel> list) {
        // A null list empties the display.
        if (list == null) list = new ArrayList<>();

        displayObjects.clear();
        displayObjects.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            // 0 is the header placeholder, 1 an offer row and 2 the loading row; these codes match
            // getItemViewType.
            case 0:
                viewHolder = new PlaceholderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_header_placeholder, parent, false));
                break;
            case 1:
                viewHolder = new OfferViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_offer_detail, parent, false));
                break;
            case 2:
                viewHolder = new PlaceholderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_loading, parent, false));
                break;
            default:
                throw new IllegalArgumentException();
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 1:
                // Offer rows start at position 1, so position 1 maps to list index 0; a null entry
                // in the list binds nothing.
                CouponOfferResponseModel displayModel = displayObjects.get(position - getHeaderOffset());

                if (displayModel != null) {
                    OfferViewHolder offerHolder = (OfferViewHolder) holder;
                    offerHolder.bind(displayModel);
                }
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return 0;
        } else if (isLastPosition(position)) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemCount() {
        // Example: 3 offers give 3 + 1 header + 1 loading row = 5 items.
        return displayObjects.size() + getHeaderOffset() + 1;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Only offer rows hold a logo image to release.
        if (holder.getClass().isAssignableFrom(OfferViewHolder.class)) {
            // Image mem management
            ((OfferViewHolder) holder).clearImage();
        }
    }

    public void setCouponListener(CouponListener listener) {
        this.couponListener = listener;
    }

    public void onLoadFinished() {
        loading = false;
    }

    public void addLoadingFooter() {
        footerShown = true;
        // The footer is a null entry appended to the offers; onBindViewHolder skips binding it,
        // and removeItem(null) takes it out.
        displayObjects.add(null);
        notifyItemInserted(displayObjects.size() - 1);
    }

    public void removeItem(Object item) {
        footerShown = false;
        // indexOf finds only the first matching entry; when there is none, nothing changes except
        // the flag.
        int position = displayObjects.indexOf(item);
        if (position != -1) {
            displayObjects.remove(position);
            notifyItemRemoved(position);
        }
    }

    private boolean isLastPosition(int position) {
        return position == getItemCount() - 1;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    private int getHeaderOffset() {
        return 1;
    }

    class OfferViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ExtendedImageView logoView;
        private TextView titleView, subtitleView, descriptionView;

        OfferViewHolder(View itemView) {
            super(itemView);

            logoView = (ExtendedImageView) itemView.findViewById(R.id.iv_coupon_icon);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            subtitleView = (TextView) itemView.findViewById(R.id.tv_subtitle);
            descriptionView = (TextView) itemView.findViewById(R.id.tv_description);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // getAdapterPosition can be -1 (NO_POSITION) or point at the header or loading row;
            // only positions inside the offer list are passed on.
            if (position >= getHeaderOffset() && position - getHeaderOffset() < displayObjects.size()) {
                if (couponListener != null) {
                    couponListener.onItemClick(displayObjects.get(position - getHeaderOffset()));
                }
            }
        }

        public void bind(CouponOfferResponseModel offer) {
            logoView.load(offer.getStore().getLogoUrl());
            titleView.setText(offer.getStore().getStoreName());
            subtitleView.setText(offer.isDeal() ? R.string.offer_type_deal : R.string.offer_type_coupon);
            descriptionView.setText(offer.getTitle());
        }

        public void clearImage() {
            // Called from onViewRecycled; setImageDrawable(null) drops the logo that was shown.
            logoView.clear();
            logoView.setImageDrawable(null);
        }
    }

    class PlaceholderViewHolder extends RecyclerView.ViewHolder {

        PlaceholderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The fragment implements this: onItemClick receives the tapped offer, and onLoadMore is
     * called from the scroll listener.
     */
    public interface CouponListener {
        void onItemClick(Object object);

        void onLoadMore();
    }
}
