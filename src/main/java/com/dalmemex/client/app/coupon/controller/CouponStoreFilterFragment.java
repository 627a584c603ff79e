/*
 * Store screen filtered by a search key; newInstance puts the key and the store model into the
 * fragment arguments, where the getters read them. Each queryOffer sends a search page request and
 * a separate total-count request for all of the store's offers, which feed the base class's filter
 * header and the footer's show-all count. An offer tap opens the offer detail page when the
 * network is up, and the footer switches the activity to the all-offers view.
 */
package com.dalmemex.client.app.coupon.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.dalmemex.R;
import com.dalmemex.client.app.coupon.CouponStoreActivity;
import com.dalmemex.client.app.coupon.StoreAdapter;
import com.dalmemex.edge.request.coupon.GetCouponOffersByStoreRequest;
import com.dalmemex.edge.request.coupon.SearchOffersByStoreRequest;
import com.dalmemex.edge.response.coupon.CouponOfferResponseModel;
import com.dalmemex.edge.response.coupon.CouponStoreResponseModel;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;
import com.dalmemex.util.ToastUtils;

public class CouponStoreFilterFragment extends CouponStoreBaseFragment {
    public CouponStoreFilterFragment() {
    }

    /**
     * getSearchKey and getModel read their values from these arguments, and the no-argument
     * constructor leaves the arguments unset.
     */
    public static CouponStoreFilterFragment newInstance(String extra, CouponStoreResponseModel model) {
        CouponStoreFilterFragment fragment = new CouponStoreFilterFragment();

        Bundle args = new Bundle();
        args.putString("COUPON_SEARCH_KEY", extra);
        args.putParcelable("COUPON_STORE_MODEL", model);

        fragment.setArguments(args);
        return fragment;
    }

    public String getSearchKey() {
        return getArguments().getString("COUPON_SEARCH_KEY");
    }

    public String getStoreId() {
        return getModel().getStoreId();
    }

    @Override
    public CouponStoreResponseModel getModel() {
        return getArguments().getParcelable("COUPON_STORE_MODEL");
    }

    @Override
    public void queryOffer() {
        String after = next == null ? null : next.getAfter();

        // The search page continues from the last cursor, or starts from the beginning when next
        // is null.
        new SearchOffersByStoreRequest(mHandler, EVENT_GET_OFFER, getStoreId(), getSearchKey(), after).sendRequest();
        // A null cursor asks for the store's offers from the start; this reply only sets the total
        // count.
        new GetCouponOffersByStoreRequest(mHandler, EVENT_GET_TOTAL_COUNT, getStoreId(), null).sendRequest();
    }

    @Override
    public View getHeaderView() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.item_store_detail_header, recyclerView, false);
    }

    @Override
    public View getFooterView() {
        return LayoutInflater.from(getActivity()).inflate(R.layout.item_store_detail_footer, recyclerView, false);
    }

    @Override
    public StoreAdapter.TAG getAdapterTag() {
        return StoreAdapter.TAG.FILTER_FRAGMENT;
    }

    @Override
    public String[] getExtra() {
        return new String[]{getSearchKey()};
    }

    @Override
    public void onItemClick(CouponOfferResponseModel offerResponseModel) {
        if (Network.isConnected(getContext())) {
            // Without a connection a toast is shown instead of the detail page.
            NavigationUtils.startOfferDetailPage(getContext(), offerResponseModel.getOfferId(), "search");
        } else {
            ToastUtils.getInstance().makeText(R.string.no_inernet_connection_and_try_again).show();
        }
    }

    @Override
    public void onSeeAllClick() {
        ((CouponStoreActivity) getActivity()).showAllFragment();
    }
}
