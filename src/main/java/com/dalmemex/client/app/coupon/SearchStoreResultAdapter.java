/*
 * Shows store search results as RecyclerView rows: each store entry becomes a content row, each
 * null entry a loading row, plus an optional "see all" footer at the end. `buildItems` derives the
 * view types from the caller's store list and the footer flag. The rows map one to one onto
 * `stores`, so content positions index it directly. A scroll listener calls `onLoadMore` near the
 * end, and `loading` then blocks repeats until `setLoaded`. Item clicks and footer clicks go to
 * `OnSearchStoreListener`.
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
import com.dalmemex.edge.response.coupon.CouponStoreResponseModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchStoreResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String TAG = this.getClass().getSimpleName();

    private Context context;
    /**
     * Set after a load-more call and cleared by `setLoaded`, so a single approach to the end
     * requests one page.
     */
    private AtomicBoolean loading;
    private String keyword;
    private boolean footerVisible;

    /**
     * Written only by the scroll listener, each time it checks a downward scroll.
     */
    private int itemCount;
    private int lastVisiblePosition;
    /**
     * For example, with 20 rows and the last visible position at 15, 15 + 5 >= 20 triggers
     * loading.
     */
    private int loadMoreThreshold = 5;   // threshold to start loading more stores
    /**
     * The caller's list, held by reference; null entries mark loading rows.
     */
    private List<CouponStoreResponseModel> stores = new ArrayList<>();
    private List<ViewTypeItem> items = new ArrayList<>();

    private OnSearchStoreListener listener;

    public SearchStoreResultAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        loading = new AtomicBoolean(false);

        // The `RecyclerView` must already have a `LinearLayoutManager`, or this cast fails.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dy > 0) { // only check scrolling down
                    itemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                    if (!loading.get() && itemCount <= (lastVisiblePosition + loadMoreThreshold)) {
                        if (listener != null) {
                            listener.onLoadMore();
                        }
                        // Set even without a listener; it stays true until `setLoaded`.
                        loading.set(true);
                    }
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            // View type 0 is a store, 1 is a loading placeholder and 2 is the footer.
            case 0:
                holder = new ContentHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_coupon_search_store_result, parent, false));
                break;
            case 1:
                holder = new LoadingHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_loading, parent, false));
                break;
            case 2:
                holder = new FooterHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_footer_coupon_search_store_result, parent, false));
                break;
            default:
                throw new IllegalArgumentException();
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0:
                // Store rows come first in the same order as `stores`, so the position indexes it
                // directly.
                CouponStoreResponseModel store = stores.get(position);
                if (store != null) {
                    ((ContentHolder) holder).storeNameText.setText(store.getStoreName());
                    ((ContentHolder) holder).storeOfferText.setText(
                            context.getString(R.string.store_offer_number, store.getOffersCount()));
                }
                break;

            case 1:
                break;

            case 2:
                ((FooterHolder) holder).seeAllText.setText(
                        Html.fromHtml(context.getString(R.string.see_all_store_result, keyword)));
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setLoaded() {
        loading.set(false);
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Replacing the list always hides the footer; the caller shows it again with `setFooter`.
     */
    public void setStoreList(List<CouponStoreResponseModel> list) {
        stores = list;

        footerVisible = false;
        buildItems();

        notifyDataSetChanged();
    }

    public void setFooter() {
        footerVisible = true;
        buildItems();

        notifyDataSetChanged();
    }

    public void setOnSearchStoreListener(OnSearchStoreListener listener) {
        this.listener = listener;
    }

    /**
     * For example, stores [A, B, null] with the footer shown give view types [0, 0, 1, 2].
     */
    private void buildItems() {
        List<ViewTypeItem> result = new ArrayList<>();

        if (!stores.isEmpty()) {
            for (CouponStoreResponseModel store : stores) {
                result.add(new ViewTypeItem(store == null ? 1 : 0));
            }
        }

        if (footerVisible) {
            result.add(new ViewTypeItem(2));
        }

        items = new ArrayList<>(result);
    }

    public class ContentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView storeNameText;
        private TextView storeOfferText;

        public ContentHolder(View view) {
            super(view);
            storeNameText = (TextView) view.findViewById(R.id.store_name);
            storeOfferText = (TextView) view.findViewById(R.id.store_offer);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                int pos = getAdapterPosition();
                // The bounds check keeps clicks within `stores`, so a position past its end does
                // nothing.
                if (pos != RecyclerView.NO_POSITION && pos >= 0 && pos <= stores.size() - 1) {
                    listener.onStoreResultItemClick(stores.get(pos));
                }
            }
        }
    }

    public class LoadingHolder extends RecyclerView.ViewHolder {
        public LoadingHolder(View view) {
            super(view);
        }
    }

    public class FooterHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView seeAllText;

        public FooterHolder(View view) {
            super(view);
            seeAllText = (TextView) view.findViewById(R.id.see_all_store_result);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onSeeAllResultsClick();
            }
        }
    }

    static class ViewTypeItem {

        public final int viewType;

        ViewTypeItem(int viewType) {
            this.viewType = viewType;
        }
    }

    public interface OnSearchStoreListener {
        void onStoreResultItemClick(CouponStoreResponseModel store);
        void onSeeAllResultsClick();
        void onLoadMore();
    }
}
