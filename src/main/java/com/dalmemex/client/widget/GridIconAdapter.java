/*
 * Feeds a list of ActionIcon entries into a grid-style AdapterView, where each cell is an
 * ImageView showing the icon's bitmap or, if there is none, its drawable. getView attaches one
 * shared click listener and one shared touch listener to every cell image and tags the image with
 * its holder, so the listeners can find the cell's position. The touch listener tracks the pressed
 * cell in pressingIndex and, on press, posts CLICK_ACTION_ICON to the supplied Handler when that
 * cell differs from storedIndex. The click listener then clears pressingIndex and posts
 * CLICK_CATEGORY.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalmemex.client.R;

import java.util.List;

import unnamed.ActionIconHolder;

public class GridIconAdapter extends BaseAdapter {
    LayoutInflater inflater;
    /**
     * Applied only when a cell is inflated, so calling setTransparent later affects newly created
     * cells but not existing ones.
     */
    boolean transparent = true;
    List<ActionIcon> icons;
    /**
     * -1 means no cell is pressed; the value is set on ACTION_DOWN and reset on up, cancel or
     * click.
     */
    private int pressingIndex = -1;
    /**
     * Index passed in at construction; pressing that same cell does not post CLICK_ACTION_ICON.
     */
    private int storedIndex = -1;
    private Handler handler;

    public GridIconAdapter(Context context, List<ActionIcon> icons, Handler handler, int index) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.handler = handler;
        this.storedIndex = index;
        this.icons = icons;
    }

    public int getPressingIndex() {
        return pressingIndex;
    }

    public void setPressingIndex(int index) {
        this.pressingIndex = index;
    }

    @Override
    public int getCount() {
        return icons.size();
    }

    @Override
    public Object getItem(int position) {
        return icons.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ActionIconHolder holder = null;
        if (convertView == null) {
            convertView = null;
        }

        ActionIcon ico = (ActionIcon) getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.action_icon_layout,
                    parent, false);

            holder = new ActionIconHolder(this, null);

            ImageView iView = holder.imageView = (ImageView) convertView
                    .findViewById(R.id.action_img);
            holder.imageView.setOnClickListener(clickListener);
            holder.imageView.setOnTouchListener(touchListener);
            holder.imageView.setClickable(true);
            // The holder is tagged onto the ImageView as well as the row, because the touch
            // listener receives the ImageView and reads the position from its tag.
            holder.imageView.setTag(holder);
            convertView.setTag(holder);
            if (transparent) {
                iView.setBackgroundResource(android.R.color.transparent);
            }
        } else {
            holder = (ActionIconHolder) convertView.getTag();
        }

        // Updated on every bind so that a recycled cell reports its new position to the touch
        // listener.
        holder.position = position;
        // get ico.getBitmap() as first priority
        Bitmap bm = ico.getBitmap();
        // When both the bitmap and the drawable are null, the image view keeps whatever image it
        // had.
        if (bm != null) {
            holder.imageView.setImageBitmap(bm);
        } else {
            Drawable drawable = ico.getDrawable();
            if (drawable != null) {
                holder.imageView.setImageDrawable(drawable);
            }
        }
        return (convertView);
    }

    public void setTransparent(Boolean trans) {
        this.transparent = trans;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            setPressingIndex(-1);

            // Both listeners check for a null Handler, so the adapter works without one and simply
            // posts nothing.
            if (handler != null) {
                handler.sendEmptyMessage(Constants.CLICK_CATEGORY);
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Example: with storedIndex 2, pressing cell 5 sets pressingIndex to 5 and posts
            // CLICK_ACTION_ICON, while pressing cell 2 posts nothing.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ActionIconHolder holder = (ActionIconHolder) v.getTag();
                setPressingIndex(holder.position);
                if (storedIndex != getPressingIndex()) {
                    if (handler != null) {
                        handler.sendEmptyMessage(Constants.CLICK_ACTION_ICON);

                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                setPressingIndex(-1);

            }
            // Returning false leaves the event unconsumed, so the view's own touch handling
            // continues and the click listener can still fire.
            return false;
        }

    };
}
