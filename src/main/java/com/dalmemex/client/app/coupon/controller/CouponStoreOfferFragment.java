/*
 * Shows the coupon offers of one store, whose model travels as a Parcelable in the fragment
 * arguments, inside the list screen run by CouponStoreBaseFragment. newInstance stores the model
 * under "COUPON_STORE_MODEL" and getModel reads it back, so both rely on the arguments being set
 * there. queryOffer requests the store's offers, continuing from the cursor held in next. A tapped
 * offer opens its detail page only when the device is online, otherwise a toast asks the user to
 * retry.
 */
package com.dalmemex.client.app.coupon.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.dalmemex.R;
import com.dalmemex.client.app.coupon.StoreAdapter;
import com.dalmemex.edge.request.coupon.GetCouponOffersByStoreRequest;
import com.dalmemex.edge.response.coupon.CouponOfferResponseModel;
import com.dalmemex.edge.response.coupon.CouponStoreResponseModel;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;
import com.dalmemex.util.ToastUtils;

public class CouponStoreOfferFragment extends CouponStoreBaseFragment {

    public static CouponStoreOfferFragment newInstance(CouponStoreResponseModel model) {
        CouponStoreOfferFragment fragment = new CouponStoreOfferFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("COUPON_STORE_MODEL", model);
        fragment.setArguments(bundle);
        return fragment;
    }

    private String getStoreIdFromModel() {
        return getModel().getStoreId();
    }

    @Override
    public CouponStoreResponseModel getModel() {
        return getArguments().getParcelable("COUPON_STORE_MODEL");
    }

    @Override
    public void queryOffer() {
        // When next is null the request goes out without a cursor; otherwise its after value asks
        // for the following page.
        String cursor = next == null ? null : next.getAfter();
        new GetCouponOffersByStoreRequest(mHandler, 100, getStoreIdFromModel(), cursor).sendRequest();
    }

    @Override
    public View getHeaderView() {
        // The recycler view is passed as parent only for layout params; false leaves attaching to
        // the adapter.
        return LayoutInflater.from(getActivity()).inflate(R.layout.item_store_detail_header, recyclerView, false);
    }

    @Override
    public View getFooterView() {
        return null;
    }

    @Override
    public StoreAdapter.TAG getAdapterTag() {
        return StoreAdapter.TAG.ALL_FRAGMENT;
    }

    @Override
    public String[] getExtra() {
        return null;
    }

    @Override
    public void onItemClick(CouponOfferResponseModel itemModel) {
        if (Network.isConnected(getContext())) {
            NavigationUtils.startOfferDetailPage(getContext(), itemModel.getOfferId(), "store");
        } else {
            ToastUtils.getInstance().makeText(R.string.no_inernet_connection_and_try_again).show();
        }
    }

    @Override
    public void onSeeAllClick() {

    }
}
