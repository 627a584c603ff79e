/*
 * Shows coupon offers either for a search key or for one store, choosing the fragment by the
 * COUPON_SEARCH_FLAG that the two intent factories set. switchFragment adds a fragment under its
 * class name as tag and puts that add on the back stack, so after recreation onCreate finds the
 * fragments again by tag. The filter fragment can later lead to the store's offer fragment through
 * showAllFragment. Back with only the first entry left closes the activity instead of popping the
 * first fragment.
 */
package com.dalmemex.client.app.coupon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dalmemex.R;
import com.dalmemex.client.app.base.RequestPermissionActivity;
import com.dalmemex.client.app.coupon.controller.CouponStoreFilterFragment;
import com.dalmemex.client.app.coupon.controller.CouponStoreOfferFragment;
import com.dalmemex.edge.response.coupon.CouponStoreResponseModel;

public class CouponStoreActivity extends RequestPermissionActivity {
    public static final String COUPON_SEARCH_KEY = "COUPON_SEARCH_KEY";
    public static final String COUPON_STORE_MODEL = "COUPON_STORE_MODEL";

    private CouponStoreFilterFragment filterFragment;
    private CouponStoreOfferFragment offerFragment;


    /**
     * Builds an intent for the search path with both the key and the store model.
     */
    public static Intent getSearchKeyIntent(Context context, String searchKey, CouponStoreResponseModel couponStoreResponseModel) {
        Intent intent = new Intent(context, CouponStoreActivity.class);
        Bundle args = new Bundle();
        args.putString(COUPON_SEARCH_KEY, searchKey);
        args.putParcelable(COUPON_STORE_MODEL, couponStoreResponseModel);
        // 0: search offers by key
        args.putInt("COUPON_SEARCH_FLAG", 0);
        intent.putExtras(args);
        return intent;
    }

    /**
     * Builds an intent for the store path; no search key is set.
     */
    public static Intent getStoreKeyIntent(Context context, CouponStoreResponseModel couponStoreResponseModel) {
        Intent intent = new Intent(context, CouponStoreActivity.class);
        Bundle args = new Bundle();
        args.putParcelable(COUPON_STORE_MODEL, couponStoreResponseModel);
        // 1: show offers of the given store
        args.putInt("COUPON_SEARCH_FLAG", 1);
        intent.putExtras(args);
        return intent;
    }

    private void showInitialFragment() {
        // A missing flag reads as 0, so the search path is used by default. Only one fragment
        // exists at this point, so the fragment to hide is null.
        switch (getIntent().getIntExtra("COUPON_SEARCH_FLAG", 0)) {
            case 0:
                filterFragment = CouponStoreFilterFragment.newInstance(getSearchKey(), getStoreModel());
                switchFragment(filterFragment, offerFragment, false);
                break;
            case 1:
                offerFragment = CouponStoreOfferFragment.newInstance(getStoreModel());
                switchFragment(offerFragment, filterFragment, false);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_store);
        // On recreation the fragment manager brings the fragments back itself, so they are only
        // looked up again by the tags used in switchFragment.
        if (savedInstanceState == null) {
            showInitialFragment();
        } else {
            FragmentManager fm = getSupportFragmentManager();
            filterFragment = (CouponStoreFilterFragment) fm.findFragmentByTag(CouponStoreFilterFragment.class.getSimpleName());
            offerFragment = (CouponStoreOfferFragment) fm.findFragmentByTag(CouponStoreOfferFragment.class.getSimpleName());
        }
    }

    private String getSearchKey(){
        return getIntent().getExtras().getString(COUPON_SEARCH_KEY);
    }

    private CouponStoreResponseModel getStoreModel(){
        return getIntent().getExtras().getParcelable(COUPON_STORE_MODEL);
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int eventId) {

    }

    public String getStoreName() {
        return getStoreModel().getStoreName();
    }

    /**
     * Hides the other fragment if it is attached, adds the target only when it is not yet added
     * and records that add on the back stack, then shows it.
     */
    private void switchFragment(Fragment toShowFragment, Fragment toHideFragment, boolean isAnimated) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        if (isAnimated) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        }

        if (toHideFragment != null && toHideFragment.isAdded()) {
            transaction.hide(toHideFragment);
        }

        if (!toShowFragment.isAdded()) {
            transaction.add(R.id.coupon_store_fragment, toShowFragment, toShowFragment.getClass().getSimpleName());
            // Only adds are put on the back stack, so each entry matches one fragment that back
            // can remove again.
            transaction.addToBackStack(null);
        }

        transaction.show(toShowFragment);
        transaction.commit();
    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int eventId) {

    }

    /**
     * Creates a fresh offer fragment for the intent's store and slides it in over the filter
     * fragment, which is hidden.
     */
    public void showAllFragment() {
        offerFragment = CouponStoreOfferFragment.newInstance(getStoreModel());
        switchFragment(offerFragment, filterFragment, true);
    }

    @Override
    public void onBackPressed() {
        // One entry means only the first fragment is left; popping it would leave the container
        // empty, so the activity closes instead.
        if(getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
