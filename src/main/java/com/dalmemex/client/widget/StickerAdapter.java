/*
 * Supplies a grid of sticker images whose cells are all a quarter of the screen width tall. Each
 * cell's ImageView carries a StickerViewHolder tag holding the cell's position. Clicks on any cell
 * go to one shared StickerItemClickListener. The static getSelectedIndex and getHandler accessors
 * expose the selected index and owner-supplied Handler. pressingIndex is only stored here and is
 * set and read by other code through its setter and getter.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalmemex.client.R;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.StickersUtils;

import java.util.List;

import unnamed.StickerItemClickListener;
import unnamed.StickerViewHolder;

public class StickerAdapter extends BaseAdapter {

    /**
     * Read only when a cell is inflated, so setTransparent must be called before the grid creates
     * its cells.
     */
    boolean transparent = true;

    /**
     * The current pressing item on the grid view.
     */
    private int pressingIndex = -1;

    private int selectedIndex = -1;
    /**
     * The stickers shown by this adapter.
     */
    private List<StickersUtils.Sticker> stickers;

    /**
     * Handler passed in by the owner of this adapter.
     */
    private Handler handler;
    private Resources resources;
    /**
     * Worked example: a screen 1080 pixels wide gives 1080 / 4 = 270 pixels per cell; integer
     * division drops any remainder.
     */
    private int gridItemHeight = 0;
    private int transparentColor;

    /**
     * One listener instance is shared by every cell; it tells cells apart through the clicked
     * view's tag.
     */
    private View.OnClickListener itemClickListener = new StickerItemClickListener(this);

    /**
     * Static accessors take the adapter as an argument so other classes can read these private
     * fields.
     */
    public static int getSelectedIndex(StickerAdapter imageAdapter) {
        return imageAdapter.selectedIndex;
    }

    public static Handler getHandler(StickerAdapter imageAdapter) {
        return imageAdapter.handler;
    }

    LayoutInflater inflater;

    public StickerAdapter(Context context, List<StickersUtils.Sticker> stickerList, Handler imageDataClickHandler, int selectedIndex) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.handler = imageDataClickHandler;
        this.selectedIndex = selectedIndex;
        this.stickers = stickerList;

        resources = context.getResources();

        // Computed once from the width at construction, so a later change in screen width does not
        // update it.
        gridItemHeight = resources.getDisplayMetrics().widthPixels / 4;

        transparentColor = resources.getColor(android.R.color.transparent);
    }


    /**
     * Set the current pressing item index on the grid view.
     *
     * @param pressingIndex the current pressing item index on the grid view
     */
    public void setPressingIndex(int pressingIndex) {
        this.pressingIndex = pressingIndex;
    }

    public int getPressingIndex() {
        return pressingIndex;
    }

    @Override
    public int getCount() {
        return stickers.size();
    }

    @Override
    public Object getItem(int position) {
        return stickers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StickersUtils.Sticker sticker = (StickersUtils.Sticker)getItem(position);

        StickerViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_bubble_smile, parent, false);
            holder = new StickerViewHolder(this, null);
            holder.imageView = (ImageView)convertView.findViewById(R.id.image);
            LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams)holder.imageView.getLayoutParams();
            // Setting the height on the existing params object takes effect without calling
            // setLayoutParams because the view has not been laid out yet.
            imageParams.height = gridItemHeight;
            holder.imageView.setOnClickListener(itemClickListener);
            holder.imageView.setClickable(true);
            // The holder is tagged on the image itself as well as on the row, so a click handler
            // receiving the image view can reach the holder.
            holder.imageView.setTag(holder);
            convertView.setTag(holder);

            if(transparent){
                holder.imageView.setBackgroundColor(transparentColor);
            }

        } else {
            holder = (StickerViewHolder) convertView.getTag();
            // Clears the previous sticker from the recycled view before the new resource is set.
            ImageUtil.resetImageView(holder.imageView);
        }
        // Updated on every bind because a recycled holder still carries the position of the row it
        // showed before.
        holder.position = position;
        holder.imageView.setImageResource(sticker.resId);

        return convertView;
    }

    /**
     * The Boolean is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setTransparent(Boolean transparent) {
        this.transparent = transparent;
    }

}
