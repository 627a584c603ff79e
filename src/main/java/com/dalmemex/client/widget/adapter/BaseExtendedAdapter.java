package com.dalmemex.client.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Shows headerCount() headers, then the wrapped adapter's rows, then footerCount() footers. Header
 * and footer i get view types HEADER + i and FOOTER + i; their create calls receive i.
 */
public abstract class BaseExtendedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int HEADER = Integer.MIN_VALUE;
    private static final int FOOTER = Integer.MIN_VALUE + (1 << 20);
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    public BaseExtendedAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart + headerCount(), itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + headerCount(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + headerCount(), itemCount);
            }
        });
    }

    public abstract int headerCount();

    public abstract int footerCount();

    public abstract RecyclerView.ViewHolder onHeaderCreateViewHolder(ViewGroup parent, int viewType);

    public abstract RecyclerView.ViewHolder onFooterCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onHeaderBindViewHolder(RecyclerView.ViewHolder holder, int position);

    public abstract void onFooterBindViewHolder(RecyclerView.ViewHolder holder, int position);

    @Override
    public int getItemCount() {
        return headerCount() + adapter.getItemCount() + footerCount();
    }

    @Override
    public int getItemViewType(int position) {
        int inner = position - headerCount();
        if (inner < 0) {
            return HEADER + position;
        }
        return inner < adapter.getItemCount() ? adapter.getItemViewType(inner) : FOOTER + inner - adapter.getItemCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType < FOOTER) {
            return onHeaderCreateViewHolder(parent, viewType - HEADER);
        }
        if (viewType < FOOTER + (1 << 20)) {
            return onFooterCreateViewHolder(parent, viewType - FOOTER);
        }
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int inner = position - headerCount();
        if (inner < 0) {
            onHeaderBindViewHolder(holder, position);
        } else if (inner < adapter.getItemCount()) {
            adapter.onBindViewHolder(holder, inner);
        } else {
            onFooterBindViewHolder(holder, inner - adapter.getItemCount());
        }
    }
}
