/*
 * Shows hottest offers as a paged list. The first page loads when the tab becomes visible with no
 * offers, and each reply appends its page and keeps the cursor for the next one. Requests go out
 * with the fragment's handler and come back to handleMessage under what 101. The same handler
 * carries the messages that add and remove the adapter's loading footer. The adapter's scroll
 * listener calls onLoadMore, which fetches pages until a reply has no next cursor;
 * swipe-to-refresh drops the cursor and list and loads again.
 */
package com.dalmemex.client.app.coupon;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.edge.request.coupon.GetHottestOffersRequest;
import com.dalmemex.edge.response.NextResponse;
import com.dalmemex.edge.response.coupon.CouponOfferResponseModel;
import com.dalmemex.edge.response.coupon.CouponOffersResponse;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;

import java.util.ArrayList;
import java.util.List;

public class HottestOffersFragment extends ScrollTabHolderFragment implements SwipeRefreshLayout.OnRefreshListener, MyHandler.Callback, OfferAdapter.CouponListener {

    private static final String TAG = HottestOffersFragment.class.getSimpleName();
    /**
     * Message codes for footer changes; 101 is the reply code passed with the offers request in
     * queryOffers, so all three must stay distinct.
     */
    private final int removeFooterWhat = 102;
    private final int addFooterWhat = 103;
    private View disconnectedView;
    private SwipeRefreshLayout refreshLayout;
    private OfferAdapter offerAdapter;
    /**
     * Set once a reply carries no next cursor; onLoadMore then sends nothing until reloadOffers
     * clears it.
     */
    private boolean endReached;
    /**
     * Cursor from the last page; null before the first page and after a reload.
     */
    private NextResponse nextResponse;
    /**
     * Offers from every page so far; after each page the adapter gets the whole list, not just the
     * new rows.
     */
    private List<CouponOfferResponseModel> offers = new ArrayList<>();
    private MyHandler handler = new MyHandler(this);

    public HottestOffersFragment() {
    }

    public static Fragment newInstance(int position) {
        HottestOffersFragment fragment = new HottestOffersFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getHeaderCount() {
        // One header row, matching the placeholder row the adapter puts at position 0.
        return 1;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view, container, false);
        disconnectedView = view.findViewById(R.id.disconnected_view);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_view);
        refreshLayout.setProgressViewOffset(false, getResources().getDimensionPixelSize(R.dimen.coupon_swipe_refresh_start_offset), getResources().getDimensionPixelSize(R.dimen.coupon_swipe_refresh_end_offset));
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_view);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.primary));
        refreshLayout.setOnRefreshListener(this);

        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The layout manager must be set first, since the adapter's constructor reads it from the
        // RecyclerView for its scroll listener.
        offerAdapter = new OfferAdapter(mRecyclerView);
        mRecyclerView.setAdapter(offerAdapter);
        offerAdapter.setCouponListener(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only while the list is empty, so returning to a filled tab sends no request.
        if (isVisibleToUser && offers.size() == 0) {
            queryOffers();
        }
    }

    private void queryOffers() {
        Log.d(TAG, "queryOffer()");
        // With no cursor the request sends null as after, as on the first load and after a reload.
        String after = nextResponse == null ? null : nextResponse.getAfter();
        new GetHottestOffersRequest(handler, 101, after).sendRequest();
    }

    private void handleOffersResponse(Bundle bundle) {
        CouponOffersResponse offersResponse = GsonHelper.fromJson(bundle.getString("body"), CouponOffersResponse.class);
        // A body that fails to parse changes no offers; it only drops the footer, as below.
        if (offersResponse != null) {
            // A page without next marks the end; the previous cursor is left in place.
            if (offersResponse.getNext() == null) {
                endReached = true;
            } else {
                nextResponse = offersResponse.getNext();
            }
            List<CouponOfferResponseModel> couponOfferResponseModels = offersResponse.getData();
            offers.addAll(couponOfferResponseModels);
            // Example: after two pages of 10 the adapter is handed all 20 offers.
            offerAdapter.setDisplayObject(offers);
        }

        // The footer is removed through the handler queue, and onLoadFinished clears the adapter's
        // loading flag so scrolling can ask for the next page.
        handler.sendEmptyMessage(removeFooterWhat);
        offerAdapter.onLoadFinished();
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle;
        switch (msg.what) {
            case 101:
                bundle = msg.getData();
                if (bundle.getBoolean("is_scs")) {
                    handleOffersResponse(bundle);
                    disconnectedView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else if (bundle.getBoolean("ioe")) {
                    disconnectedView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                }
                // A failed page drops the loading footer too, so paging can ask for it again.
                if (!bundle.getBoolean("is_scs")) {
                    handler.sendEmptyMessage(removeFooterWhat);
                    offerAdapter.onLoadFinished();
                }
                // Ends the swipe spinner on every reply to 101, success or not.
                stopRefreshing();
                break;
            case removeFooterWhat:
                // The loading footer is a null entry in the adapter's list, so removing null takes
                // it out.
                offerAdapter.removeItem(null);
                break;
            case addFooterWhat:
                offerAdapter.addLoadingFooter();
                break;
        }
    }

    @Override
    public void onItemClick(Object object) {
        // Offline clicks show a toast, and this cast needs the host activity to be a
        // TabFragmentActivity.
        if (Network.isConnected(getContext())) {
            if (object instanceof CouponOfferResponseModel) {
                Log.d(TAG, "onItemClick(" + ((CouponOfferResponseModel) object).getStore().getStoreId() + ")");

                NavigationUtils.startOfferDetailPage(getContext(), ((CouponOfferResponseModel) object).getOfferId(), "offer");

            }
        } else {
            ((TabFragmentActivity) getActivity()).showNetworkDisconnectedToast();
        }
    }

    @Override
    public void onLoadMore() {
        if (!endReached) {
            if (Network.isConnected(getActivity())) {
                // The footer is added by message instead of inside this call, which comes from the
                // adapter's scroll listener.
                handler.sendEmptyMessage(addFooterWhat);
                queryOffers();
            }
        }
    }

    @Override
    public void onRefresh() {
        reloadOffers();
    }

    private void reloadOffers() {
        // Dropping the cursor and the cached offers makes the next response replace the list
        // instead of appending to it; clearing endReached lets paging resume after it.
        nextResponse = null;
        endReached = false;
        offers.clear();
        // The adapter keeps showing the old rows until the reply arrives and handleOffersResponse
        // hands it the new list.
        queryOffers();
    }

    private void stopRefreshing() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }
}
