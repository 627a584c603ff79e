/*
 * Pages through nine fixed chat wallpaper images, where a page's position is its index into
 * IMAGE_RES_ID. Each page is inflated and added to the pager, and its image is set as the
 * background of a LinearLayout. destroyItem resets the page's image view, empties its progress
 * container and removes the page from the pager. The array is public and static, so other code can
 * refer to wallpapers by the same index the pager uses.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalmemex.client.R;
import com.dalmemex.util.ImageUtil;

public class WallpaperPagerAdapter extends PagerAdapter {
    public static final int[] IMAGE_RES_ID = {
            R.drawable.tab4_android_bg_chat_01,
            R.drawable.tab4_android_bg_chat_02,
            R.drawable.tab4_android_bg_chat_03,
            R.drawable.tab4_android_bg_chat_04,
            R.drawable.tab4_android_bg_chat_05,
            R.drawable.tab4_android_bg_chat_06,
            R.drawable.tab4_android_bg_chat_07,
            R.drawable.tab4_android_bg_chat_08,
            R.drawable.tab4_android_bg_chat_09
    };

    private LayoutInflater inflater;
    private final String logTag = "WallpaperPagerAdapter";

    public WallpaperPagerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The page count follows the array length, so adding a drawable to the array adds a page.
        return WallpaperPagerAdapter.IMAGE_RES_ID.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are matched by identity because instantiateItem returns the inflated view as the
        // page object.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ViewPager viewPager = (ViewPager) container;
        // With a null parent, root layout attributes from the XML are ignored and the pager
        // applies its defaults on addView.
        View v = inflater.inflate(R.layout.item_wallpaper_pack, null);
        LinearLayout wallpaperImage = ((LinearLayout) v.findViewById(R.id.wallpaper_pack_image));
        // The wallpaper is drawn as the layout's background rather than as ImageView content.
        wallpaperImage.setBackgroundResource(IMAGE_RES_ID[position]);
        // Insertion at child index 0 is fine because the pager places pages by position, not by
        // child order.
        viewPager.addView(v, 0);

        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem for this position.
        View view = (View) object;
        ImageUtil.resetImageView((ImageView) view.findViewById(R.id.image));
        ((FrameLayout) view.findViewById(R.id.progress_container)).removeAllViews();
        ((ViewPager) container).removeView(view);
    }
}
