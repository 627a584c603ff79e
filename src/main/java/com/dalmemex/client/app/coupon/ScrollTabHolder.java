/*
 * Lets tab pages report scroll progress with their page index and accept a scroll offset.
 */
package com.dalmemex.client.app.coupon;

import android.view.ViewGroup;

public interface ScrollTabHolder
{

    void adjustScroll(int scrollHeight);

    void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int pagePosition);
}
