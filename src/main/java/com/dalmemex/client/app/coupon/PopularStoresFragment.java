/*
 * Shows popular coupon stores in a two-column grid below two header slots. The stores load from
 * the network the first time the tab becomes visible with an empty list, and again on
 * pull-to-refresh. GetTopStoresRequest replies through MyHandler with what 101. handleMessage then
 * parses the body, copies the stores into the fragment's list, pushes them to PopularStoresAdapter
 * and toggles between the grid and the disconnected view. Store taps return through the adapter
 * listener and open the store's offer page when the device is online. getHeaderCount reports the
 * same two placeholders the adapter inserts, which the base class uses when scrolling.
 */
package com.dalmemex.client.app.coupon;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.widget.GridDividerItemDecoration;
import com.dalmemex.edge.request.coupon.GetTopStoresRequest;
import com.dalmemex.edge.response.coupon.CouponStoreResponse;
import com.dalmemex.edge.response.coupon.CouponStoreResponseModel;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;

import java.util.ArrayList;
import java.util.List;

public class PopularStoresFragment extends ScrollTabHolderFragment implements SwipeRefreshLayout.OnRefreshListener, MyHandler.Callback, PopularStoresAdapter.AdapterEventListener
{

    private static final String TAG = PopularStoresFragment.class.getSimpleName();
    private PopularStoresAdapter adapter;

    private SwipeRefreshLayout refreshLayout;
    private View disconnectedView;
    private List<CouponStoreResponseModel> stores = new ArrayList<>();

    /**
     * Created with this fragment as its callback, so request replies reach handleMessage below.
     */
    private MyHandler handler = new MyHandler(this);

    public static Fragment newInstance(int position)
    {
        PopularStoresFragment fragment = new PopularStoresFragment();
        Bundle args = new Bundle();
        // Read back as mPosition in ScrollTabHolderFragment.onCreate.
        args.putInt(ARG_POSITION, position);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Loads only when the tab is shown and nothing is held yet, so returning to a filled tab
        // sends no new request.
        if (isVisibleToUser && stores.size() == 0)
        {
            queryTopStores2();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.recycler_view, container, false);

        disconnectedView = rootView.findViewById(R.id.disconnected_view);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_view);
        // Offsets the refresh spinner's start and end positions by coupon-specific dimension
        // resources.
        refreshLayout.setProgressViewOffset(false, getResources().getDimensionPixelSize(R.dimen.coupon_swipe_refresh_start_offset), getResources().getDimensionPixelSize(R.dimen.coupon_swipe_refresh_end_offset));
        refreshLayout.setOnRefreshListener(this);
        // Must run here because the framework calls onViewCreated after this method returns, and
        // the base class attaches its scroll listener to mRecyclerView there.
        setupRecyclerView(mRecyclerView);

        return rootView;
    }

    private void setupRecyclerView(RecyclerView recyclerView)
    {
        // Assigns the inherited mLayoutManager. GridLayoutManager extends LinearLayoutManager, so
        // the base class's visible-position queries and scrollToPositionWithOffset work on this
        // two-column grid.
        mLayoutManager = new GridLayoutManager(getContext(), 2);
        Drawable dividerV = ContextCompat.getDrawable(getContext(), R.drawable.coupon_grid_divider);
        Drawable dividerH = ContextCompat.getDrawable(getContext(), R.drawable.coupon_grid_divider);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(
                new GridDividerItemDecoration(
                        dividerV,
                        dividerH,
                        2,
                        0)
        );
        recyclerView.setHasFixedSize(true);
        adapter = new PopularStoresAdapter();
        recyclerView.setAdapter(adapter);
        adapter.setAdapterEventListener(this);
    }


    private void queryTopStores2()
    {
        Log.d(TAG, "queryTopStores()");

        // The reply arrives as a Message with what 101, which handleMessage matches.
        new GetTopStoresRequest(handler, 101).sendRequest();
    }

    private void setupStoresData(Bundle data)
    {
        Log.d(TAG, "setupStoresData()");

        CouponStoreResponse stores = GsonHelper.fromJson(data.getString("body"), CouponStoreResponse.class);
        // A null parse result leaves both the list and the adapter unchanged.
        if (stores != null)
        {
            List<CouponStoreResponseModel> dataList = stores.getData();
            // Replaces the list with this response, so overlapping requests do not duplicate
            // stores.
            this.stores.clear();
            this.stores.addAll(dataList);
            // The adapter copies this list, so later changes to this.stores do not reach the
            // screen until the next setDisplayObject.
            adapter.setDisplayObject(this.stores);
        }
    }

    @Override
    public void handleMessage(Message msg)
    {

        switch (msg.what)
        {
            case 101:
                Bundle data = msg.getData();

                // On success the grid is shown and the disconnected view hidden. An "ioe" failure
                // does the reverse. Any other failure leaves both views as they were.
                if (data.getBoolean("is_scs"))
                {
                    setupStoresData(data);

                    disconnectedView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else if (data.getBoolean("ioe")) //io fail
                {
                    disconnectedView.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);

                }
                // The spinner is stopped after every reply with what 101, whether it succeeded or
                // not.
                hideRefreshing();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(Object item)
    {
        // Connectivity is checked at tap time. An offline tap only shows the host's toast, and the
        // cast requires the host to be a TabFragmentActivity.
        if (Network.isConnected(getContext()))
        {
            if (item instanceof CouponStoreResponseModel)
            {
                Log.d(TAG, "onItemClick(" + ((CouponStoreResponseModel) item).getStoreId() + ")");
                NavigationUtils.startStoreOfferPage(getActivity(), (CouponStoreResponseModel) item);
            }
        } else
        {
            ((TabFragmentActivity) getActivity()).showNetworkDisconnectedToast();
        }
    }

    @Override
    public void onLoadMore()
    {
        //nothing
    }

    @Override
    public void onRefresh()
    {
        // With the list cleared, a failed reply leaves it empty, so the next time the tab becomes
        // visible it queries again. The adapter keeps showing its old rows until a successful
        // reply arrives.
        stores.clear();
        queryTopStores2();
    }

    private void hideRefreshing()
    {
        // Stops the spinner only if one is showing, so replies to loads started by the visible
        // hint change nothing here.
        if (refreshLayout.isRefreshing())
        {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public int getHeaderCount()
    {
        // Matches the two header placeholders in PopularStoresAdapter. adjustScroll in the base
        // class scrolls to this position.
        return 2;
    }
}
