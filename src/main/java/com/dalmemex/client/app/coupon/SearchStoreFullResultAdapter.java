/*
 * Shows the full list of search results as RecyclerView rows: an optional caller-supplied
 * suggestion row, then either a header followed by the results or a single no-result row.
 * `buildItems` flattens `suggestionView` and `results` into `items`, which drives the view type,
 * binding and clicks for each position. A scroll listener calls `onLoadMore` once the list nears
 * its end. `isLoading` then blocks further calls until `onLoadFinished` clears it.
 * `setLoadingView` appends a loading row to `items` only, so the next `buildItems` call drops it.
 */
package com.dalmemex.client.app.coupon;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.response.coupon.CouponOfferResponseModel;
import com.dalmemex.util.CollectionUtils;
import com.dalmemex.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SearchStoreFullResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Tag for the warning logged when a result row's position is out of range.
     */
    private final String tag = getClass().getSimpleName();

    private Context context;
    /**
     * Receives load-more requests and result clicks; may be null, and every call site checks for
     * that.
     */
    public StoreAdapterListener listener;
    private String keyword;
    /**
     * Used as the view of the single suggestion row; when it is non-null, `buildItems` puts that
     * row first.
     */
    private View suggestionView;
    /**
     * Count formatted into the header's sub-header; it changes only the header text, not the rows.
     */
    private int resultCount;

    /**
     * Flat row list that `getItemCount`, `getItemViewType`, binding and clicks all index into.
     */
    private List<Item> items = new ArrayList<>();
    private List<ResultModel> results = new ArrayList<>();

    private boolean isLoading;
    /**
     * Load more fires when the last visible position is within this many rows of the end.
     */
    private int loadMoreThreshold = 3;

    /**
     * A row that carries only its view type; suggestion, header, loading and no-result rows need
     * no other data.
     */
    public static class Item {

        public final int type;

        Item(int type) {
            this.type = type;
        }
    }

    /**
     * A result row built from an offer; its type is always `TYPE_RESULT`, so casting an item of
     * that type to `ResultModel` holds.
     */
    public static class ResultModel extends Item{
        String storeLogoUrl;
        String offerId;
        String storeName;
        boolean deal;
        String offerTitle;

        /**
         * The store name is what the title shows. getStore() must be non-null or this throws
         * NullPointerException.
         */
        public ResultModel(CouponOfferResponseModel responseModel) {
            this(responseModel.getStore().getLogoUrl(),
                    responseModel.getOfferId(),
                    responseModel.getStore().getStoreName(),
                    responseModel.isDeal(),
                    responseModel.getTitle());
        }

        public ResultModel(String storeLogoUrl, String offerId, String storeName, boolean deal, String offerTitle) {
            super(TYPE_RESULT);
            this.storeLogoUrl = storeLogoUrl;
            this.offerId = offerId;
            this.storeName = storeName;
            this.deal = deal;
            this.offerTitle = offerTitle;
        }

        public String getStoreLogoUrl() {
            return storeLogoUrl;
        }

        public String getOfferId() {
            return offerId;
        }

        public String getStoreName() {
            return storeName;
        }

        public boolean isDeal() {
            return deal;
        }

        public String getOfferTitle() {
            return offerTitle;
        }
    }

    /**
     * View type codes stored in each `Item` and switched on when holders are created and bound.
     */
    private final static int TYPE_SUGGESTION = 0;
    private final static int TYPE_HEADER = 1;
    private final static int TYPE_RESULT = 2;
    private final static int TYPE_LOADING = 3;
    private final static int TYPE_NO_RESULT = 4;

    public SearchStoreFullResultAdapter(Context context, String keyword, RecyclerView recyclerView) {
        this.context = context;
        this.keyword = keyword;

        // The `RecyclerView` must already have a `LinearLayoutManager`, or this cast throws
        // `ClassCastException`.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls count. For example, with 20 rows and the last visible
                // position at 17, 17 + 3 = 20 >= 20, so load more fires.
                if (dy > 0) {
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    if (!isLoading && totalItemCount <= (lastVisibleItem + loadMoreThreshold)) {
                        if (listener != null) {
                            listener.onLoadMore();
                        }
                        // Set even when no listener is attached; it stays true until
                        // `onLoadFinished`, so one approach to the end triggers a single call.
                        isLoading = true;
                    }
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case TYPE_SUGGESTION:
                // The same view backs the suggestion holder, and `buildItems` adds at most one
                // suggestion row.
                holder = new SuggestionHolder(suggestionView);
                break;

            case TYPE_HEADER:
                holder = new HeaderHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_header_subheader_coupon, parent, false));
                break;

            case TYPE_RESULT:
                holder = new ResultHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_offer_detail, parent, false));
                break;

            case TYPE_LOADING:
                holder = new LoadingHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_loading, parent, false));
                break;

            case TYPE_NO_RESULT:
                holder = new NoResultHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_search_no_coupon_result, parent, false));
                break;

            default:
                // Any type outside the five codes is rejected.
                throw new IllegalArgumentException();
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case TYPE_SUGGESTION:
                break;

            case TYPE_HEADER:
                ((HeaderHolder) holder).headerText.setText(Html.fromHtml(context.getString(R.string.showing_offer_header, keyword)));
                ((HeaderHolder) holder).subHeaderText.setText(
                        Html.fromHtml(context.getString(R.string.showing_offer_sub_header, resultCount)));
                break;

            case TYPE_RESULT:
                try {
                    // `items` holds the header and the optional suggestion before the results, so
                    // the row's position indexes `items`, not `results`.
                    ResultModel result = (ResultModel) items.get(position);
                    ((ResultHolder) holder).logoView.load(result.getStoreLogoUrl());
                    ((ResultHolder) holder).titleView.setText(result.getStoreName());
                    ((ResultHolder) holder).subtitleView.setText(result.isDeal() ?
                            R.string.offer_type_deal : R.string.offer_type_coupon);
                    ((ResultHolder) holder).descriptionView.setText(result.getOfferTitle());
                } catch (IndexOutOfBoundsException e) {
                    // An out-of-range position only logs a warning, and the row keeps whatever it
                    // showed before.
                    Log.w(tag, "invalid index!");
                }
                break;

            case TYPE_LOADING:
                break;

            case TYPE_NO_RESULT:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setStoreAdapterListener(StoreAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Only notifies, without rebuilding `items`, so the header rebinds with the new count.
     */
    public void setNumOfResult(int size) {
        this.resultCount = size;
        notifyDataSetChanged();
    }

    public void setResultSuggestionView(View suggestionView) {
        // Set this suggestionView first
        this.suggestionView = suggestionView;
        // Then set this data
        buildItems();

        notifyDataSetChanged();
    }

    /**
     * The list is kept by reference, but `buildItems` works on a copy, so changes to it show only
     * after the next build.
     */
    public void setResultsObject(List<ResultModel> resultsObject) {
        this.results = resultsObject;
        buildItems();

        notifyDataSetChanged();
    }

    /**
     * Appended after the current rows; `setResultsObject` or `setResultSuggestionView` rebuilds
     * `items` and removes it.
     */
    public void setLoadingView() {
        items.add(new Item(TYPE_LOADING));
        notifyItemInserted(items.size() - 1);
    }

    public void onLoadFinished() {
        // Re-arms the scroll trigger so the next approach to the end can request another page.
        isLoading = false;
    }

    /**
     * Examples: with a suggestion and results [A, B] the rows are [SUGGESTION, HEADER, A, B]. With
     * results [null] and no suggestion they are [NO_RESULT]. With a suggestion they are
     * [SUGGESTION]. With empty or null results only the optional suggestion remains.
     */
    private void buildItems() {
        items.clear();

        List<Item> result = new ArrayList<>();

        if (suggestionView != null) {
            result.add(new Item(TYPE_SUGGESTION));
        }

        List<ResultModel> tempList = new ArrayList<>(results);

        if (!CollectionUtils.isEmpty(tempList)) {
            ResultModel lastItem = tempList.get(tempList.size() - 1);

            if (lastItem == null) {
                if (suggestionView == null) {
                    // A trailing null marks an empty result: show the no-result view unless a suggestion view is shown
                    result.add(new Item(TYPE_NO_RESULT));
                }
            } else {
                result.add(new Item(TYPE_HEADER));
                result.addAll(tempList);
            }
        }

        // `items` gets a fresh list rather than being filled in place.
        items = new ArrayList<>(result);
    }

    public interface StoreAdapterListener {
        void onItemClick(ResultModel resultModel);
        void onLoadMore();
    }

    class SuggestionHolder extends RecyclerView.ViewHolder {

        SuggestionHolder(View view) {
            super(view);
        }
    }

    class HeaderHolder extends RecyclerView.ViewHolder {
        TextView headerText;
        TextView subHeaderText;

        HeaderHolder(View view) {
            super(view);

            headerText = (TextView) view.findViewById(R.id.header_text);
            subHeaderText = (TextView) view.findViewById(R.id.sub_header_text);
        }
    }

    class LoadingHolder extends RecyclerView.ViewHolder {
        LoadingHolder(View view) {
            super(view);
        }
    }

    class ResultHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ExtendedImageView logoView;
        private TextView titleView, subtitleView, descriptionView;

        private ResultHolder(View view) {
            super(view);
            logoView = (ExtendedImageView) view.findViewById(R.id.iv_coupon_icon);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            subtitleView = (TextView) view.findViewById(R.id.tv_subtitle);
            descriptionView = (TextView) view.findViewById(R.id.tv_description);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The cast to `ResultModel` relies on only result rows using this holder, and
            // `NO_POSITION` is skipped while a layout is pending.
            int pos = getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                final Item item = items.get(pos);
                listener.onItemClick((ResultModel) item);
            }
        }
    }

    class NoResultHolder extends RecyclerView.ViewHolder {
        NoResultHolder(View view) {
            super(view);
        }
    }
}
