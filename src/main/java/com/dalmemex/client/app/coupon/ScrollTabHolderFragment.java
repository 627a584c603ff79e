/*
 * Base fragment for coupon tab pages whose list starts with a fixed number of header rows. While
 * its view exists, a scroll listener sends the first visible position, a visible span, the total
 * item count and the page index from the arguments to the ScrollTabHolder given to
 * setScrollTabHolder. adjustScroll works in the opposite direction, placing the first non-header
 * row at a given offset. Subclasses must assign mRecyclerView in onCreateView, assign
 * mLayoutManager before the first scroll or adjustScroll, and report their header count.
 */
package com.dalmemex.client.app.coupon;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class ScrollTabHolderFragment extends Fragment implements ScrollTabHolder
{

    public static final String ARG_POSITION = "pos";

    protected int mPosition;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    private ScrollTabHolder scrollTabHolder;
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);
            if (scrollTabHolder != null)
            {
                // The count passed on is last minus first, e.g. 3 to 7 gives 4.
                int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
                int visibleItemCount = mLayoutManager.findLastVisibleItemPosition() - firstVisibleItemPosition;
                int totalItemCount = mLayoutManager.getItemCount();
                scrollTabHolder.onScroll(recyclerView, firstVisibleItemPosition, visibleItemCount, totalItemCount, mPosition);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requires arguments that carry ARG_POSITION, as subclass newInstance methods set. Without
        // them, getArguments() returns null and this line throws.
        mPosition = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // mRecyclerView must already have been set by the subclass's onCreateView, which the
        // framework calls before this method.
        mRecyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Detaches the listener so it is not left on a list view that is being torn down.
        mRecyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public void adjustScroll(int scrollHeight)
    {
        // With offset 0 and the first visible row already at or past the headers (for example
        // position 5 with 2 headers), the list is left alone. In every other case the first row
        // after the headers is placed scrollHeight pixels from the top.
        if (scrollHeight == 0 && mLayoutManager.findFirstVisibleItemPosition() >= getHeaderCount())
        {
            return;
        }

        mLayoutManager.scrollToPositionWithOffset(getHeaderCount(), scrollHeight);
    }

    @Override
    public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount, int pagePosition) {/*ignore*/}

    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder)
    {
        this.scrollTabHolder = scrollTabHolder;
    }

    public int getPosition()
    {
        return mPosition;
    }

    public void scrollToTop()
    {
        if (mRecyclerView != null)
        {
            mRecyclerView.stopScroll();
            mRecyclerView.scrollToPosition(0);
        }
    }

    public abstract int getHeaderCount();
}
