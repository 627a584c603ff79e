/*
 * Wraps another RecyclerView adapter and keeps two ordered lists of ready-made views to show as
 * headers and footers around its items. Adding or removing a view updates the matching list and
 * calls notifyDataSetChanged so the whole list redraws. The counts and the view-holder factories
 * read from the same lists. The header and footer bind methods are empty because each holder
 * already holds its finished view.
 */
package com.dalmemex.client.widget.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class HeaderFooterAdapter extends BaseExtendedAdapter {
    private final String tag = getClass().getSimpleName();
    private ArrayList<View> headerViews;
    private ArrayList<View> footerViews;

    public HeaderFooterAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter) {
        super(adapter);
        initViews();
    }

    private void initViews() {
        headerViews = new ArrayList<>();
        footerViews = new ArrayList<>();
    }

    /**
     * The contains check ignores duplicates, so a view appears at most once and adding it twice
     * triggers no refresh.
     */
    public void addHeaderView(View headerView) {
        if (!headerViews.contains(headerView)) {
            headerViews.add(headerView);
            this.notifyDataSetChanged();
        }
    }

    public void addFooterView(View footerView) {
        if (!footerViews.contains(footerView)) {
            footerViews.add(footerView);
            this.notifyDataSetChanged();
        }
    }

    public void removeHeaderView(View headerView) {
        if (headerViews.contains(headerView)) {
            headerViews.remove(headerView);
            this.notifyDataSetChanged();
        }
    }

    public void removeFooterView(View footerView) {
        if (footerViews.contains(footerView)) {
            footerViews.remove(footerView);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Clears every header and refreshes even when the list was already empty.
     */
    public void removeAllHeaderView() {
        headerViews.size();
        headerViews.clear();
        this.notifyDataSetChanged();
    }

    @Override
    public int headerCount() {
        return headerViews.size();
    }

    @Override
    public int footerCount() {
        return footerViews.size();
    }

    @Override
    public RecyclerView.ViewHolder onHeaderCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is used straight as an index into headerViews, so it must lie between zero and
        // headerCount() minus one; the stored view object itself becomes the holder's item view.
        return new Holder(headerViews.get(viewType));
    }

    @Override
    public RecyclerView.ViewHolder onFooterCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(footerViews.get(viewType));
    }

    @Override
    public void onHeaderBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public void onFooterBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }


    public static class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }
}
