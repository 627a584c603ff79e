/*
 * Feeds a RecyclerView with two empty header placeholder rows, then one row per popular store
 * showing the store logo and its offer count. A caller pushes a new list through setDisplayObject,
 * which copies it into the adapter's own list and redraws everything. Row positions map to that
 * list by subtracting two. Taps on store rows are turned back into the store model and handed to
 * the registered AdapterEventListener.
 */
package com.dalmemex.client.app.coupon;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.response.coupon.CouponStoreResponseModel;

import java.util.ArrayList;
import java.util.List;

public class PopularStoresAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private AdapterEventListener listener;
    /**
     * The adapter's own copy of the displayed stores. It is refilled in place, so the caller's
     * list object is never kept here.
     */
    private List<CouponStoreResponseModel> stores = new ArrayList<>();

    public void setDisplayObject(List<CouponStoreResponseModel> displayObject)
    {
        // A null list is treated as empty, which leaves only the two header rows.
        if (displayObject == null)
        {
            displayObject = new ArrayList<>();
        }
        this.stores.clear();
        this.stores.addAll(displayObject);
        // Full redraw, because the whole list may have changed.
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder holder;

        // getItemViewType yields 0 for positions 0 and 1 and 1 for every later one, so any other
        // view type is rejected.
        switch (viewType)
        {
            case 0:
                holder = new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_header_placeholder, parent, false));
                break;
            case 1:
                holder = new StoreViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_popular_stores, parent, false));
                break;
            default:
                throw new IllegalArgumentException();
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        switch (getItemViewType(position))
        {
            case 0:
                break;
            case 1:
                // Offset by the two headers: position 2 binds stores[0], and position 5 binds
                // stores[3].
                final CouponStoreResponseModel model = stores.get(position - 2);
                ((StoreViewHolder) holder).bind(model);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // the first two positions are header placeholders
        if (position < 2) return 0;
        return 1;
    }

    @Override
    public int getItemCount()
    {
        // The two header slots are always counted, so an empty list still reports 2 items.
        return stores.size() + 2;
    }

    public void setAdapterEventListener(AdapterEventListener adapterEventListener)
    {
        this.listener = adapterEventListener;
    }

    class StoreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private ExtendedImageView logoView;
        private TextView offerView;

        public StoreViewHolder(View itemView)
        {
            super(itemView);

            logoView = (ExtendedImageView) itemView.findViewById(R.id.iv_store_icon);
            offerView = (TextView) itemView.findViewById(R.id.tv_offer_description);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while an update is pending.
            // After subtracting 2, the bounds check below filters out that value and the header
            // positions, for example -3 or -1.
            int position = getAdapterPosition() - 2;
            if (position >= 0 && position < stores.size() && listener != null)
            {
                listener.onItemClick(stores.get(position));
            }
        }

        public void bind(CouponStoreResponseModel model)
        {
            logoView.load(model.getLogoUrl());
            offerView.setText(offerView.getContext().getString(R.string.store_offer_number, model.getOffersCount()));
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        HeaderViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    /**
     * Callbacks from the adapter to its host. onItemClick receives the clicked
     * CouponStoreResponseModel typed as a plain Object.
     */
    public interface AdapterEventListener
    {
        void onItemClick(Object object);

        void onLoadMore();
    }
}
