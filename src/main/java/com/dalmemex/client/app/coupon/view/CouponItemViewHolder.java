/*
 * Holds the views of one coupon row for a RecyclerView: createCouponItemViewHolder inflates
 * list_item_coupon_store_detail for the given parent, and the private constructor looks up the
 * icon, name, status, description and end date views once.
 */
package com.dalmemex.client.app.coupon.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;

public class CouponItemViewHolder extends RecyclerView.ViewHolder {
    private View view;
    private ImageView icon;
    private TextView name;
    private TextView status;
    private TextView description;
    private TextView endDate;
    public static CouponItemViewHolder createCouponItemViewHolder(ViewGroup parent) {
        // Inflates with the application context; attachToRoot is false because the RecyclerView
        // adds the item view itself.
        View view = LayoutInflater.from(MainApplication.getInstance()
                .getApplicationContext()).inflate(R.layout.list_item_coupon_store_detail, parent,false);
        return new CouponItemViewHolder(view);
    }

    private CouponItemViewHolder(View itemView) {
        super(itemView);
        // Kept so initViews can look up the child views.
        this.view = itemView;
        initViews();
    }

    private void initViews() {
        icon = (ImageView)view.findViewById(R.id.store_item_icon);
        name = (TextView) view.findViewById(R.id.store_item_name);
        status = (TextView) view.findViewById(R.id.store_item_status);
        description = (TextView) view.findViewById(R.id.store_item_desc);
        endDate = (TextView) view.findViewById(R.id.store_item_end_date);
    }
}
