/*
 * Shows a fixed array of MoreList entries as RecyclerView rows with an icon and a name, inflated
 * from more_list_item_layout. Each ViewHolder forwards clicks on the icon or on the whole row to
 * the listener set through setOnItemClickListener, passing the tapped view and the row position.
 */
package com.dalmemex.client.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.widget.callback.DalmemexRecyclerViewInterFace;
import com.dalmemex.util.MoreList;

public class MoreListAdapter extends android.support.v7.widget.RecyclerView.Adapter<MoreListAdapter.ViewHolder> {
    DalmemexRecyclerViewInterFace.OnItemClickListener onItemClickListener;
    private MoreList[] items;

    public MoreListAdapter(MoreList[] items) {
        this.items = items;

    }

    @Override
    public int getItemCount() {

        // The array is only assigned in the constructor, so the row count never changes after
        // creation.
        return items.length;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.nameView.setText(items[position].getName());
        // getImageView supplies a drawable resource id for the icon.
        holder.iconView.setImageResource(items[position].getImageView());

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.more_list_item_layout, parent, false);
        return new ViewHolder(this, v);
    }

    public long getItemId(int position) {
        return position;
    }

    public void setOnItemClickListener(DalmemexRecyclerViewInterFace.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public static class ViewHolder extends android.support.v7.widget.RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iconView;
        TextView nameView;
        final MoreListAdapter adapter;

        public ViewHolder(MoreListAdapter adapter, View view) {
            super(view);
            this.adapter = adapter;
            iconView = (ImageView) view.findViewById(R.id.icon);
            nameView = (TextView) view.findViewById(R.id.name);
            // The icon and the row root share this handler, so the listener receives whichever
            // view was tapped and can tell them apart.
            iconView.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if (adapter.onItemClickListener != null) {
                // When no listener is set, the tap does nothing.
                adapter.onItemClickListener.onItemClick(v, getPosition());
            }


        }

    }
}
