/*
 * Feeds a grid of selectable images, where the item class SelectImageGridItem also serves as the
 * view holder stored in each cell's tag. getView inflates a cell only when no recycled view is
 * offered, then binds the name, icon, aspect ratio and selection mark of the item at that
 * position. setData and clearData only replace or empty the list, so the caller must call
 * notifyDataSetChanged for the grid to redraw.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmemex.client.R;
import com.dalmemex.client.app.preferences.SelectImageActivity.SelectImageGridItem;
import com.dalmemex.client.image.RatioedImageView;
import com.dalmemex.util.Log;

import java.util.List;

public class SelectImageAdapter extends BaseAdapter {

    private List<SelectImageGridItem> items;
    private boolean shouldShowItemName = true;
    private float gridDimensionRatio = 1;                 //allow to customize the dimension of the select profile image grid view

    private LayoutInflater inflater;

    public SelectImageAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty rather than failing.
        return null == items ? 0 : items.size();
    }

    @Override
    public SelectImageGridItem getItem(int position) {
        return null == items ? null : items.get(position);
    }

    public List<SelectImageGridItem> getAllItems() {
        return null == items ? null : items;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        SelectImageGridItem holder = null;

        if (v == null) {
            v = inflater.inflate(R.layout.item_choose_image, parent, false);
            holder = new SelectImageGridItem();
            holder.itemNameView = (TextView) v.findViewById(R.id.item_name);
            holder.itemIconView = (RatioedImageView) v.findViewById(R.id.item_icon);
            holder.selectedMark = (ImageView) v.findViewById(R.id.selected_mark);

            // The flag is read only when a cell is inflated, so changing it afterwards leaves
            // already created cells unchanged.
            if(!shouldShowItemName) {
                // hide with invisible
                LinearLayout bottomFrame = (LinearLayout) v.findViewById(R.id.bottom_frame);
                if(null != bottomFrame) {
                    // INVISIBLE keeps the frame's space, so cells keep the same height whether
                    // names are shown or not.
                    bottomFrame.setVisibility(View.INVISIBLE);
                }
            }

            v.setTag(holder);
        } else {
            holder = (SelectImageGridItem) v.getTag();
        }

        Log.d("SelectImageAdapter", "getView", " mObjects size : ", items.size(), " get Position : ", position);
        // A position past the list, for example after clearData emptied it, requests a refresh and
        // returns the view without rebinding it.
        if(position >= items.size()) {
            notifyDataSetChanged();
        } else {
            SelectImageGridItem gridItem = items.get(position);

            holder.itemNameView.setText(gridItem.itemName);
            holder.itemIconView.setImageResource(gridItem.itemIcon);
            // The ratio is applied on every bind, so a new setGridDimensionRatio value shows on
            // the next redraw.
            holder.itemIconView.setRatio(gridDimensionRatio);
            holder.selectedMark.setVisibility(gridItem.selected ? View.VISIBLE : View.INVISIBLE);
        }

        return v;
    }

    public synchronized void setData(List<SelectImageGridItem> objects) {
        this.items = objects;
    }

    public synchronized void setShouldShowItemName(boolean shouldShow) {
        this.shouldShowItemName = shouldShow;
    }

    /**
     * setData keeps the caller's list reference, so this clears the caller's list in place.
     */
    public synchronized void clearData() {
        items.clear();
    }

    public void setGridDimensionRatio(float ratio) {
        this.gridDimensionRatio = ratio;
    }

    public float getGridDimensionRatio() {
        return this.gridDimensionRatio;
    }
}
