/*
 * Builds a vertical offer list with an optional header row above the offers and an optional footer
 * row below them, using view types 0, 1 and 2. The header and footer wrap the single views given
 * through setHeaderView and setFooterView, offer rows are inflated, and offer positions shift by
 * one when a header is present. The header text depends on the TAG set with setTag and on the
 * Store and total count pushed in by the owner, and each of these setters redraws the list. A
 * scroll listener asks OnStoreItemClickListener.onLoadMore for more data near the bottom and waits
 * for onLoadFinished before asking again.
 */
package com.dalmemex.client.app.coupon;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.response.coupon.CouponOfferResponseModel;

import java.util.ArrayList;
import java.util.List;

public class StoreAdapter extends RecyclerView.Adapter {
    private final Context context;
    private List<CouponOfferResponseModel> offerModels;
    private OnStoreItemClickListener itemClickListener;

    private Store store;

    /**
     * Count shown in the all-offers header and in the footer's show-all text; it is set from
     * outside and not derived from offerModels.
     */
    private int totalItemCount = 0;

    private View headerView;
    private View footerView;

    /**
     * Rows left below the last visible row that trigger a load; the row count includes the header
     * and footer rows.
     */
    private int loadMoreThreshold = 3;
    /**
     * Blocks repeated onLoadMore calls until onLoadFinished clears it.
     */
    private boolean loading;

    private int itemCount = 0;
    private int lastVisiblePosition = 0;

    /**
     * Selects the header layout in onBindViewHolder; it must be set before a header row binds,
     * since switching on a null enum throws.
     */
    private TAG tag;

    public StoreAdapter(Context context, RecyclerView recyclerView, OnStoreItemClickListener itemClickListener) {
        offerModels = new ArrayList<>();
        this.context = context;
        this.itemClickListener = itemClickListener;

        // The layout manager is read once here, so the RecyclerView must already have a
        // LinearLayoutManager set before this adapter is built.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                //vertical scroll down
                if (dy <= 0) return;

                itemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                // Example: a header, 20 offers and a footer make 22 rows; with row 19 last
                // visible, 22 <= 19 + 3, so more are requested.
                if (!loading && itemCount <= (lastVisiblePosition + loadMoreThreshold)) {
                    if (StoreAdapter.this.itemClickListener != null) {
                        StoreAdapter.this.itemClickListener.onLoadMore();
                    }

                    loading = true;
                }
            }
        });
    }

    public void setOnStoreItemClickListener(OnStoreItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setTag(TAG tag) {
        this.tag = tag;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header and footer reuse the one view each that was supplied instead of inflating new
        // ones; getItemViewType yields only 0, 1 or 2, so the null result is never returned.
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case 0:
                viewHolder = new HeaderHolder(headerView);
                break;
            case 1:
                viewHolder = new OfferHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_offer_detail, parent, false));
                break;
            case 2:
                viewHolder = new SeeAllHolder(footerView);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        switch (viewType) {
            case 0:
                HeaderHolder headerHolder = (HeaderHolder) holder;
                String textTitle = null;
                Spanned textDesc = null;

                switch (tag) {
                    case ALL_FRAGMENT:
                        // In the all-offers header the description stays hidden until a store is
                        // set and the total is nonzero; the title is left null and hidden.
                        headerHolder.descText.setVisibility(store == null || totalItemCount == 0 ? View.GONE : View.VISIBLE);
                        headerHolder.totalText.setVisibility(View.GONE);

                        textDesc = Html.fromHtml(context.getString(R.string.store_all_header_desc,
                                String.valueOf(totalItemCount), String.valueOf(store == null ? "" : store.getStoreName())));
                        break;
                    case FILTER_FRAGMENT:
                        // The filter header hides both texts until a Store arrives, then shows its
                        // search result count and its search text.
                        headerHolder.totalText.setVisibility(store == null ? View.GONE : View.VISIBLE);
                        headerHolder.descText.setVisibility(store == null ? View.GONE : View.VISIBLE);

                        textTitle = context.getString(R.string.store_detail_header_result, String.valueOf(store == null ? "" : store.getResultSearchCount()));
                        textDesc = Html.fromHtml(context.getString(R.string.store_detail_header_desc, String.valueOf(store == null ? "" : store.getSearchText())));
                        break;
                }

                headerHolder.totalText.setText(textTitle);
                headerHolder.descText.setText(textDesc);
                break;
            case 1:
                // Example: with a header, position 1 maps to offer 0; without a header, position 1
                // maps to offer 1.
                int offerPosition = headerView != null ? position - 1 : position;
                CouponOfferResponseModel model = offerModels.get(offerPosition);

                OfferHolder offerHolder = (OfferHolder) holder;

                offerHolder.icon.load(model.getStore().getLogoUrl());
                offerHolder.titleText.setText(model.getStore().getStoreName());
                offerHolder.subtitleText.setText(model.isDeal() ? R.string.offer_type_deal : R.string.offer_type_coupon);
                offerHolder.descriptionText.setText(model.getDescription());
                break;
            case 2:
                SeeAllHolder seeAllHolder = (SeeAllHolder) holder;

                seeAllHolder.seeAllText.setText(context.getString(R.string.store_detail_footer_show_all, String.valueOf(totalItemCount)));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Example: a header, a footer and 3 offers give 5 rows, with the header at 0, the offers
        // at 1 to 3 and the footer at 4.
        int header_footer_count = 0;

        if (headerView != null) header_footer_count += 1;
        if (footerView != null) header_footer_count += 1;

        return header_footer_count + offerModels.size();
    }

    /**
     * Like setTotalItemCount and setOfferModelList, this replaces one value and redraws every row
     * through notifyDataSetChanged.
     */
    public void setStore(Store store) {
        this.store = store;

        notifyDataSetChanged();
    }

    public void setTotalItemCount(int totalItemCount) {
        this.totalItemCount = totalItemCount;

        notifyDataSetChanged();
    }

    public void onLoadFinished() {
        loading = false;
    }

    /**
     * Unlike the data setters, this and setHeaderView do not notify, so a change shows only after
     * the next notify; the owner sets both before attaching the adapter.
     */
    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    /**
     * Keeps the given list itself as the backing list; the owner passes its growing offers list
     * each time.
     */
    public void setOfferModelList(List<CouponOfferResponseModel> offerModels) {
        this.offerModels = offerModels;

        notifyDataSetChanged();
    }

    private boolean isHeaderPosition(int position) {
        return (headerView != null && position == 0);
    }

    /**
     * The footer sits right after the last offer, one row further down when a header occupies
     * position 0.
     */
    private boolean isFooterPosition(int position) {
        if (footerView == null) return false;

        if (headerView != null) {
            return position == offerModels.size() + 1;
        } else {
            return position == offerModels.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return 0;
        } else if (isFooterPosition(position)) {
            return 2;
        } else {
            return 1;
        }
    }

    public interface OnStoreItemClickListener {
        void onSeeAllClick();

        void onItemClick(CouponOfferResponseModel offerResponseModel);

        void onLoadMore();
    }

    public enum TAG {
        ALL_FRAGMENT,
        FILTER_FRAGMENT
    }

    /**
     * Header data; the name-only constructor leaves resultSearchCount at 0 and searchText null,
     * and the all-offers header reads neither.
     */
    public static class Store {
        private int resultSearchCount = 0;
        private String searchText;
        private String storeName;

        public Store(int resultSearchCount, String searchText, String storeName) {
            this.resultSearchCount = resultSearchCount;
            this.searchText = searchText;
            this.storeName = storeName;
        }

        public Store(String storeName) {
            this.storeName = storeName;
        }

        public int getResultSearchCount() {
            return resultSearchCount;
        }

        public String getSearchText() {
            return searchText;
        }

        public String getStoreName() {
            return storeName;
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView totalText;
        private TextView descText;

        private HeaderHolder(View itemView) {
            super(itemView);
            this.totalText = (TextView) itemView.findViewById(R.id.header_search_total);
            this.descText = (TextView) itemView.findViewById(R.id.header_search_desc);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    class SeeAllHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView seeAllText;

        private SeeAllHolder(View itemView) {
            super(itemView);
            this.seeAllText = (TextView) itemView.findViewById(R.id.header_see_all);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // A tap on the footer row goes to onSeeAllClick.
                itemClickListener.onSeeAllClick();
            }
        }
    }

    class OfferHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ExtendedImageView icon;
        private TextView titleText;
        private TextView subtitleText;
        private TextView descriptionText;
        private TextView endDateText;

        private OfferHolder(View view) {
            super(view);
            this.icon = (ExtendedImageView) view.findViewById(R.id.iv_coupon_icon);
            this.titleText = (TextView) view.findViewById(R.id.tv_title);
            this.subtitleText = (TextView) view.findViewById(R.id.tv_subtitle);
            this.descriptionText = (TextView) view.findViewById(R.id.tv_description);
            this.endDateText = (TextView) view.findViewById(R.id.tv_end_date);

            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == this.itemView.getId()) {
                // Turns the layout position back into an offer index by removing the header row,
                // if there is one.
                itemClickListener.onItemClick(offerModels.get(headerView == null ? getLayoutPosition() : getLayoutPosition() - 1));
            }
        }
    }
}
