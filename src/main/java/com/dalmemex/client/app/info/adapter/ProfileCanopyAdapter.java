/*
 * Pager adapter that shows one image per canopy item, loaded by URL with Glide into a
 * centre-cropped ImageView over a grey placeholder. In infinite-loop mode it reports
 * Integer.MAX_VALUE pages and maps each page back onto the items by remainder, so paging does not
 * reach an end.
 */
package com.dalmemex.client.app.info.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dalmemex.R;
import com.dalmemex.client.app.canopy.CanopyItem;

import java.util.List;

public class ProfileCanopyAdapter extends PagerAdapter {
    private boolean infiniteLoop;

    /**
     * Taken once from the list size in the constructor; getRealPosition uses it as the modulus.
     */
    private int itemCount;

    private Context context;
    private List<CanopyItem> canopyItems;

    public ProfileCanopyAdapter(Context ctx, List<CanopyItem> canopyItems, boolean infiniteLoop) {
        this.context = ctx;
        this.itemCount = canopyItems.size();
        this.infiniteLoop = infiniteLoop;
        this.canopyItems = canopyItems;
    }

    @Override
    public int getCount() {
        return (isInfiniteLoop()) ? Integer.MAX_VALUE : getAdapterSize();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);

        Glide.with(context)
                .load(canopyItems.get(getRealPosition(position)).getUrl())
                .placeholder(R.color.grey_200)
                .centerCrop()
                .into(imageView);
        container.addView(imageView);

        return imageView;
    }

    /**
     * Removes the same ImageView that instantiateItem returned; isViewFromObject depends on the
     * page object and its view being one and the same.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ImageView imageView = (ImageView) object;
        container.removeView(imageView);
    }

    public int getAdapterSize() {
        return itemCount;
    }

    public boolean isInfiniteLoop() {
        return infiniteLoop;
    }

    /**
     * For example, with 3 items page 7 maps to item 1. Without looping, the page number is used
     * directly as the index.
     */
    private int getRealPosition(int position) {
        return infiniteLoop ? position % itemCount : position;
    }
}
