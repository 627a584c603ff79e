/*
 * Shows coupon lists on two swipeable tabs below a header that slides up as the visible list
 * scrolls. Each page reports its scroll to this fragment through ScrollTabHolder.onScroll, and
 * only the current page moves the header, capped at the min header height. When a page is swiped
 * in or selected, the page is told through adjustScroll how much header is still visible so it
 * lines up with the header. The activity's toolbar search field opens the coupon search page, and
 * reselecting a tab scrolls that page to the top.
 */
package com.dalmemex.client.app.coupon;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.statics.StaticTracker;

import java.util.List;

public class CouponFragment extends Fragment implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener, View.OnClickListener, ScrollTabHolder {

    public static final String TAG = CouponFragment.class.getSimpleName();
    private CouponFragmentPagerAdapter couponFragmentPagerAdapter;
    private ViewPager couponViewPager;

    private ViewGroup headerView;
    /**
     * Lowest header translation, the negative of the min header height, so the header never moves
     * up by more than that.
     */
    private int minTranslationY;
    /**
     * Not assigned in this class, so the pager starts on page 0.
     */
    private int initialPage;
    /**
     * Full header height, added in getScrollY once the first list item has scrolled out.
     */
    private int headerHeight;
    private int minHeaderHeight;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        minHeaderHeight = getResources().getDimensionPixelSize(R.dimen.coupon_min_header_height);
        headerHeight = getResources().getDimensionPixelSize(R.dimen.coupon_header_height);
        // Example: a min header height of 100 px gives -100, the furthest the header is pushed up.
        minTranslationY = -minHeaderHeight;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coupon, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerView = ((ViewGroup) view.findViewById(R.id.header));

        couponViewPager = (ViewPager) view.findViewById(R.id.coupon_view_pager);
        couponViewPager.addOnPageChangeListener(this);
        couponFragmentPagerAdapter = new CouponFragmentPagerAdapter(getContext(), getChildFragmentManager());
        // Must run before setAdapter so the pages created by the pager already receive this
        // fragment as their scroll holder.
        couponFragmentPagerAdapter.setTabHolderScrollingContent(this);


        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        // Titles come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(couponViewPager);
        tabLayout.addOnTabSelectedListener(this);

        couponViewPager.setAdapter(couponFragmentPagerAdapter);
        couponViewPager.setCurrentItem(initialPage);

        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Rubik-Bold.ttf");
        TextView titleTextView = (TextView) view.findViewById(R.id.tv_banner_title);
        titleTextView.setTypeface(font);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT);
        // Margins are 8 dp left and 16 dp right, converted to pixels.
        layoutParams.setMargins(ViewUtils.dpToPx(getContext(), 8), 0, ViewUtils.dpToPx(getContext(), 16), 0);
        EditText tabSearch = (EditText) getActivity().findViewById(R.id.tab_search);
        tabSearch.setLayoutParams(layoutParams);
        tabSearch.setHint(R.string.search_store_hint);
        tabSearch.setVisibility(View.VISIBLE);
        // The field is a click target here, not an input: tapping it opens the search page through
        // onClick.
        tabSearch.setOnClickListener(this);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tab_search:
                NavigationUtils.startCouponSearchPage(getActivity());
                break;
        }
    }

    /**
     * A non-zero pixel offset means a swipe is in progress; the page coming into view is at
     * position when swiping back below the current item, otherwise position + 1.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (positionOffsetPixels > 0) {
            int currentItem = couponViewPager.getCurrentItem();
            SparseArrayCompat<ScrollTabHolder> scrollTabHolders = couponFragmentPagerAdapter.getScrollTabHolders();
            ScrollTabHolder incomingHolder;
            if (position < currentItem) {
                // valueAt reads by index in key order, which matches the page position while both
                // pages are registered.
                incomingHolder = scrollTabHolders.valueAt(position);
            } else {
                incomingHolder = scrollTabHolders.valueAt(position + 1);
            }

            if (incomingHolder != null && headerView != null) {
                // Height plus the negative translation is the header part still on screen; 300 px
                // with -100 gives 200.
                incomingHolder.adjustScroll((int) (headerView.getHeight() + headerView.getTranslationY()));
            }
        }
    }

    /**
     * Aligns the newly selected page with the header as it stands now, then logs an event named
     * for page 0 or for the other page.
     */
    @Override
    public void onPageSelected(int pagePosition) {
        SparseArrayCompat<ScrollTabHolder> scrollTabHolders = couponFragmentPagerAdapter.getScrollTabHolders();
        ScrollTabHolder currentHolder = scrollTabHolders.valueAt(pagePosition);

        if (currentHolder != null && headerView != null) {
            currentHolder.adjustScroll((int) (headerView.getHeight() + headerView.getTranslationY()));
        }

        StaticTracker.trackClickEventwBasicInfo(getContext(), (pagePosition == 0) ? "Click_Offer" : "Click_StoreList");
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * This fragment only drives the header, so it has nothing to realign.
     */
    @Override
    public void adjustScroll(int scrollHeight) {

    }

    /**
     * Scroll reports from pages not on screen are ignored, so a background list cannot move the
     * header.
     */
    @Override
    public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition) {
        if (couponViewPager.getCurrentItem() == pagePosition) {
            int scrollY = getScrollY(view, firstVisibleItem);
            // Example with a 100 px min header: scrollY 40 gives -40, scrollY 250 is capped at
            // -100.
            int translationY = Math.max(-scrollY, minTranslationY);
            headerView.setTranslationY(translationY);
        }
    }

    /**
     * Estimates how far a list has scrolled from its first visible child, taking every row to be
     * as tall as that child.
     */
    public int getScrollY(ViewGroup view, int firstVisibleItem) {
        int scrollY = 0;
        View child = view.getChildAt(0);
        if (child != null) {
            scrollY = -child.getTop();
            if (firstVisibleItem >= 1) {
                scrollY += headerHeight;
            }
            // Example: top -30, row height 200, firstVisibleItem 2 and headerHeight 300 give 30 +
            // 300 + 400 = 730.
            scrollY += child.getHeight() * firstVisibleItem;
        }

        return scrollY;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        FragmentManager fragmentManager = getChildFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        // Relies on the child fragment list order matching the tab order and on each page being a
        // ScrollTabHolderFragment.
        ScrollTabHolderFragment selectedFragment = (ScrollTabHolderFragment) fragments.get(tab.getPosition());
        selectedFragment.scrollToTop();
    }
}
