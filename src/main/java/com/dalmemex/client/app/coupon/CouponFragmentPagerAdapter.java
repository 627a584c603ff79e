/*
 * Supplies the coupon screen's two pages, the hottest offers first and the popular stores second,
 * with titles from a fixed resource array. Every page fragment it creates or restores is recorded
 * by position in scrollTabHolders, where CouponFragment reads it during swipes, and is given the
 * shared tabHolder so it can report its scroll. setTabHolderScrollingContent must be called before
 * the pager builds pages for them to receive that holder.
 */
package com.dalmemex.client.app.coupon;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.view.ViewGroup;

import com.dalmemex.R;

public class CouponFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Order sets both the tab titles and the page count, and must agree with the positions in
     * getItem.
     */
    private final int[] titleResIds = new int[]{
            R.string.hottest_offers_button,
            R.string.popular_stores,
    };

    private Context context;
    /**
     * Page fragments keyed by position, filled in getItem and instantiateItem.
     */
    private SparseArrayCompat<ScrollTabHolder> scrollTabHolders;
    /**
     * Receiver of page scroll reports; when null, pages are not given one.
     */
    private ScrollTabHolder tabHolder;

    public CouponFragmentPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.context = context;
        scrollTabHolders = new SparseArrayCompat<>();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return context.getString(titleResIds[position]);
    }

    @Override
    public Fragment getItem(int position) {

        ScrollTabHolderFragment fragment;
        switch (position) {
            case 0:
                fragment = (ScrollTabHolderFragment) HottestOffersFragment.newInstance(position);
                break;
            case 1:
                fragment = (ScrollTabHolderFragment) PopularStoresFragment.newInstance(position);
                break;
            default:
                // Any position other than 0 or 1 is rejected.
                throw new IllegalArgumentException();
        }

        // Recorded before returning so CouponFragment can find the page by position during swipes.
        scrollTabHolders.put(position, fragment);

        if (tabHolder != null) {
            fragment.setScrollTabHolder(tabHolder);
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Restored fragments come back here without getItem, so record them and give them the holder too.
        ScrollTabHolderFragment fragment = (ScrollTabHolderFragment) super.instantiateItem(container, position);
        scrollTabHolders.put(position, fragment);
        if (tabHolder != null) {
            fragment.setScrollTabHolder(tabHolder);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return titleResIds.length;
    }

    public void setTabHolderScrollingContent(ScrollTabHolder listener) {
        tabHolder = listener;
    }

    public SparseArrayCompat<ScrollTabHolder> getScrollTabHolders() {
        return scrollTabHolders;
    }
}
