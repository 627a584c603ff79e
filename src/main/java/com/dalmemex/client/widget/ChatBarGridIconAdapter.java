/*
 * Supplies grid cells for a list of ActionIcon entries. A cell is inflated once from a layout, and
 * its image and title views are cached in a GridIconViewHolder. That holder is stored as the tag
 * of both the cell and its icon view, so recycled cells reuse it. Every bind refreshes the
 * holder's position and shows the entry's bitmap, or its drawable when there is no bitmap, plus
 * its title. One click listener instance, built with this adapter, is attached to every newly
 * inflated cell.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.client.R;

import java.util.List;

import unnamed.GridIconClickListener;
import unnamed.GridIconTouchListener;
import unnamed.GridIconViewHolder;

public class ChatBarGridIconAdapter extends BaseAdapter {

    /**
     * Starts at -1 and is only stored and returned through the accessors below; nothing else in
     * this class reads it.
     */
    private int pressingIndex = -1;
    private int gridColumns = -1;
    /**
     * Held by reference as passed to the constructor, so getCount and getItem always read the
     * caller's current list.
     */
    List<ActionIcon> actionIcons;
    /**
     * Read only when a cell is first inflated, so setTransparent affects only cells created after
     * the call.
     */
    boolean transparent = true;

    /**
     * A single instance built with this adapter and shared by every cell.
     */
    private View.OnClickListener clickListener = new GridIconClickListener(this);
    private View.OnTouchListener touchListener = new GridIconTouchListener(this);
    LayoutInflater layoutInflater;
    private Handler handler;

    public ChatBarGridIconAdapter(Context context, List<ActionIcon> actionIcons, Handler handler, int gridColumns) {
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.handler = handler;
        this.gridColumns = gridColumns;
        this.actionIcons = actionIcons;
    }

    public int getPressingIndex() {
        return pressingIndex;
    }

    public void setPressingIndex(int pressingIndex) {
        this.pressingIndex = pressingIndex;
    }

    @Override
    public int getCount() {
        return this.actionIcons.size();
    }

    @Override
    public Object getItem(int i) {
        return this.actionIcons.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ActionIcon imageItem = null;
        if (convertView == null) {

        }
        // The position must be within the list or the get call throws IndexOutOfBoundsException.
        imageItem = (ActionIcon) getItem(position);
        GridIconViewHolder holder = null;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.dalmemex_connect_grid_item, parent, false);
            holder = new GridIconViewHolder(this, null);
            ImageView img = (ImageView) convertView.findViewById(R.id.ItemImage);
            holder.titleView = (TextView) convertView.findViewById(R.id.ImageTitle);
            holder.iconView = img;
            convertView.setOnClickListener(clickListener);
            // The holder goes on both the icon view and the cell, so code holding either view can
            // reach it.
            holder.iconView.setTag(holder);
            convertView.setTag(holder);
            if (transparent)
                img.setBackgroundColor(Color.TRANSPARENT);
        } else {
            holder = (GridIconViewHolder) convertView.getTag();
        }
        // Reset on every bind because a recycled cell's holder still carries the position it last
        // showed.
        holder.position = position;
        Bitmap bitmap = imageItem.getBitmap();
        // The bitmap takes precedence over the drawable; when both are null the image view is not
        // touched and keeps its current image.
        if (bitmap != null) {
            holder.iconView.setImageBitmap(bitmap);
        } else {
            Drawable drawable = imageItem.getDrawable();
            if (drawable != null) {
                holder.iconView.setImageDrawable(drawable);
            }
        }
        holder.titleView.setText(imageItem.getTitle());
        convertView.setBackgroundColor(Color.parseColor("#ffa0a0a0"));//设置默认按钮背景灰色
        return convertView;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Only cells inflated after this call see the new value, since existing cells are not
     * revisited.
     */
    public void setTransparent(Boolean tran) {
        transparent = tran;
    }

}
