/*
 * Base screen for one coupon store's offers: a collapsing app bar with the store logo above a
 * paged RecyclerView driven by StoreAdapter. Subclasses supply the store model, the header and
 * footer views, the adapter tag, the extra strings and queryOffer, whose replies arrive in
 * handleMessage as EVENT_GET_OFFER or EVENT_GET_TOTAL_COUNT bundles carrying an "is_scs" flag and
 * a JSON "body". Offer pages are appended to the shared offers list, and the next cursor is kept
 * for the following query. isCompleteData stops paging once a reply carries no next cursor. The
 * adapter's onLoadMore callback drives later pages, and onDestroyView clears the paging state so a
 * new view starts from the first page.
 */
package com.dalmemex.client.app.coupon.controller;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.fragment.RequestPermissionFragment;
import com.dalmemex.client.app.coupon.CouponStoreActivity;
import com.dalmemex.client.app.coupon.StoreAdapter;
import com.dalmemex.client.image.CircularImageView;
import com.dalmemex.edge.response.NextResponse;
import com.dalmemex.edge.response.coupon.CouponOfferResponseModel;
import com.dalmemex.edge.response.coupon.CouponOffersResponse;
import com.dalmemex.edge.response.coupon.CouponStoreResponseModel;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.NavigationUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class CouponStoreBaseFragment extends RequestPermissionFragment implements AppBarLayout.OnOffsetChangedListener, MyHandler.Callback, StoreAdapter.OnStoreItemClickListener {

    /**
     * These codes tell handleMessage which reply a message carries; subclasses pass them to their
     * requests.
     */
    protected static final int EVENT_GET_OFFER = 100;
    protected static final int EVENT_GET_TOTAL_COUNT = 101;

    protected MyHandler mHandler;

    protected RecyclerView recyclerView;
    protected View emptyView;
    protected View disconnectView;

    private CircularImageView logoImage;

    private StoreAdapter storeAdapter;
    /**
     * Cursor of the last page received; it is null before the first reply, so the next query
     * starts from the beginning.
     */
    protected NextResponse next;
    /**
     * Set when a reply arrives without a next cursor; after that onLoadMore sends no more queries.
     */
    protected boolean isCompleteData;

    private List<CouponOfferResponseModel> offers;
    private AppBarLayout appBarLayout;

    public CouponStoreBaseFragment() {
        mHandler = new MyHandler(this);
        offers = new ArrayList<>();
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int permissionType) {

    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int permissionType) {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reapplies the hidden or shown state saved in onSaveInstanceState, so a restored fragment
        // keeps its visibility.
        if (savedInstanceState != null) {
            boolean isHidden = savedInstanceState.getBoolean("STATE_SAVE_IS_HIDDEN");
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (isHidden) {
                ft.hide(this);
            } else {
                ft.show(this);
            }

            ft.commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("STATE_SAVE_IS_HIDDEN", isHidden());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coupon_filter, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ActivityCompat.getColor(getActivity(), R.color.status_bar_store));
        }

        // The toolbar and views are bound before initAppBar and setupRecyclerView, which use
        // logoImage, appBarLayout and recyclerView.
        initToolbar(view);
        initCollapsingToolbar(view);

        bindViews(view);

        initAppBar();

        setupRecyclerView();
    }

    private void initAppBar() {
        logoImage.loadImage(getModel().getLogoUrl());

        appBarLayout.addOnOffsetChangedListener(this);
    }

    private void initCollapsingToolbar(View view) {
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setExpandedTitleTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        collapsingToolbarLayout.setTitle(((CouponStoreActivity) getActivity()).getStoreName());
    }

    private void initToolbar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        getActionBarActivity().setSupportActionBar(toolbar);
        getActionBarActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBarActivity().getSupportActionBar().setDisplayShowHomeEnabled(true);

        setHasOptionsMenu(true);
    }

    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.store_result_list);
        disconnectView = view.findViewById(R.id.disconnected_view);
        emptyView = view.findViewById(R.id.empty_view);
        logoImage = (CircularImageView) view.findViewById(R.id.circular_image);
        appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The layout manager is set first because StoreAdapter reads it in its constructor; the
        // header, footer and tag are set before the first query so the first reply can fill them.
        storeAdapter = new StoreAdapter(getActivity(), recyclerView, this);
        storeAdapter.setHeaderView(getHeaderView());
        storeAdapter.setFooterView(getFooterView());
        storeAdapter.setTag(getAdapterTag());

        // The first page is requested here; its reply is handled through storeAdapter, which
        // already exists at this point.
        queryOffer();

        recyclerView.setAdapter(storeAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_store, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.homeAsUp:
                getActivity().onBackPressed();
                break;
            case R.id.search:
                NavigationUtils.startCouponSearchPage(getActivity());
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoadMore() {
        if (!isCompleteData) {
            queryOffer();
        }
    }

    private void handleOffersResponse(Bundle data) {
        boolean isSuccess = data.getBoolean("is_scs");
        if (isSuccess) {
            String responseBody = data.getString("body");

            CouponOffersResponse response = GsonHelper.fromJson(responseBody, CouponOffersResponse.class);
            int sizeAfterFillter = 0;

            // The numeric cursor of the page just requested is added to the reply's total for the
            // header. Example: cursor "20" and a total of 15 give 35.
            if (next != null) {
                sizeAfterFillter = Integer.parseInt(next.getAfter());
            }

            if (response != null) {
                // A missing next cursor marks the end of the data; otherwise the cursor is kept
                // for the following query.
                if (response.getNext() == null) {
                    isCompleteData = true;
                } else {
                    next = response.getNext();
                }

                List<CouponOfferResponseModel> responseModels = response.getData();

                // Pages pile up in one list, and the adapter is handed that same list each time.
                offers.addAll(responseModels);

                storeAdapter.setOfferModelList(offers);

                // The empty view replaces the list only while no page has brought any offers.
                if (offers.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }

                // The all-offers header gets a total and a name-only Store; the filter header gets
                // a Store carrying the count and the search text from getExtra()[0].
                switch (getAdapterTag()) {
                    case ALL_FRAGMENT:
                        storeAdapter.setTotalItemCount(response.getTotal() + sizeAfterFillter);
                        storeAdapter.setStore(new StoreAdapter.Store(getModel().getStoreName()));
                        break;
                    case FILTER_FRAGMENT:
                        storeAdapter.setStore(new StoreAdapter.Store(response.getTotal() + sizeAfterFillter, getExtra()[0], getModel().getStoreName()));
                        break;
                }

            }

            // Clears the adapter's loading flag whether or not the body parsed, so scrolling can
            // request again.
            storeAdapter.onLoadFinished();
        }
    }

    private void handleTotalCountResponse(Bundle data) {
        boolean isSuccess = data.getBoolean("is_scs");
        if (isSuccess) {
            String responseBody = data.getString("body");

            CouponOffersResponse response = GsonHelper.fromJson(responseBody, CouponOffersResponse.class);
            if (response != null) {
                // Overwrites the adapter's total with the total from this separate reply, which
                // the footer's show-all text reads.
                storeAdapter.setTotalItemCount(response.getTotal());
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case EVENT_GET_OFFER:
                Bundle data = msg.getData();
                // A failed or missing reply releases the adapter's loading flag so scrolling can
                // retry, and shows the disconnected view only when nothing has loaded yet.
                if (data != null && data.getBoolean("is_scs")) {
                    handleOffersResponse(data);

                    disconnectView.setVisibility(View.GONE);
                } else {
                    storeAdapter.onLoadFinished();
                    if (offers.size() == 0) {
                        disconnectView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }
                }
                break;
            case EVENT_GET_TOTAL_COUNT:
                data = msg.getData();
                if (data != null) {
                    handleTotalCountResponse(data);
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listener is removed here because initAppBar adds it again each time a view is
        // created.
        appBarLayout.removeOnOffsetChangedListener(this);
        resetState();
    }

    private void resetState() {
        this.next = null;
        this.isCompleteData = false;
        // Paging restarts from the first page with an empty list when the view is created again.
        this.offers = new ArrayList<>();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Half the collapse range is the fade start. Example: range 200, offset 100. A vertical
        // offset of -100 gives alpha 1 and -200 gives 0, while the first half gives values above 1.
        int offset = appBarLayout.getTotalScrollRange() / 2;
        float alpha = 1 - (float) (Math.abs(verticalOffset) - offset) / offset;

        logoImage.setAlpha(alpha);
    }

    /**
     * Subclasses send the page request with the next cursor and post the reply to mHandler as
     * EVENT_GET_OFFER.
     */
    public abstract void queryOffer();

    public abstract CouponStoreResponseModel getModel();

    public abstract StoreAdapter.TAG getAdapterTag();

    /**
     * The first element is used as the filter header's search text.
     */
    public abstract String[] getExtra();

    public abstract View getHeaderView();

    public abstract View getFooterView();
}
