/*
 * Pages through a fixed set of six sticker drawables, inflating one view per page and adding it to
 * the pager, with destroyItem undoing each step. On low-RAM devices images are decoded downsampled
 * toward a 240 dp square and their bitmaps recycled on removal. On other devices the drawable
 * resource is set directly and only cleared on removal.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalmemex.client.R;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.MyPhoneUtils;

public class StickerPagerAdapter extends PagerAdapter {

    private final int[] stickerResIds = {
            R.drawable.bubble_smile_rin_1,
            R.drawable.bubble_smile_ssupitch_1,
            R.drawable.bubble_smile_ssupitch_2,
            R.drawable.bubble_smile_porori_1,
            R.drawable.bubble_smile_nalchi_7,
            R.drawable.bubble_smile_nalchi_25
    };

    /**
     * Worked example: at density 2.0 the target becomes 240 * 2.0 = 480 pixels per side, truncated
     * to int.
     */
    private int imageSizePx = 0;
    private Context context;
    private Resources resources;
    private LayoutInflater inflater;
    private boolean lowRamDevice;

    public StickerPagerAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        lowRamDevice = MyPhoneUtils.isLowRamDevice(context);
        resources = context.getResources();
        imageSizePx = (int) (240 * this.context.getResources().getDisplayMetrics().density);
    }

    @Override
    public int getCount() {
        return stickerResIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object returned by instantiateItem is the page view itself, so identity comparison
        // matches them.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ViewPager viewPager = (ViewPager) container;
        // Inflating with a null parent means layout attributes on the layout's root are ignored,
        // and the view gets default params when added.
        View v = inflater.inflate(R.layout.item_bubble_pack_sticker, null);
        if(!lowRamDevice) {
            ((ImageView) v.findViewById(R.id.image)).setImageResource(stickerResIds[position]);
        } else {
            ((ImageView) v.findViewById(R.id.image)).setImageBitmap(ImageUtil.decodeSampledBitmapFromResource(resources, stickerResIds[position], imageSizePx, imageSizePx));
        }
        // Child index 0 only affects order inside the container; the pager maps pages to positions
        // through isViewFromObject.
        viewPager.addView(v, 0);

        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        // Removal must match how the image was set: only the low-RAM path owns a decoded bitmap
        // that may be recycled.
        if (!lowRamDevice) {
            ImageUtil.resetImageView(imageView);
        } else {
            ImageUtil.resetImageViewAndRecycle(imageView);
        }
        ((FrameLayout) view.findViewById(R.id.progress_container)).removeAllViews();
        ((ViewPager) container).removeView(view);
    }
}
