/*
 * Shows a list of games fetched from a server request, lets the user launch, install or open each
 * one, and adds an earn-credit menu in some cases. When the fragment's menu becomes visible, or
 * the user swipes to refresh, this instance's handler is put on the static shared payload and
 * GetGameCenterRequest is started with requestCode. handleMessage then reads the payload's bundle,
 * turns its JSON "data" array into gameModels and redraws the adapter, which was given that same
 * list. A tapped item goes to onItemClick, which picks a launch intent, a store page or a web URL.
 * Hiding the menu detaches the handler, and onDestroy drops the payload, menu and listener
 * references.
 */
package com.dalmemex.client.app.fragment;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.base.fragment.tab.BaseTabFragment;
import com.dalmemex.client.model.GameCentreModel;
import com.dalmemex.client.widget.GameCentreNewAdapter;
import com.dalmemex.client.widget.callback.DalmemexRecyclerViewInterFace;
import com.dalmemex.dm.ReportUtils;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.WalletUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.GetGameCenterRequest;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.GameCentreNewUtil;
import com.dalmemex.util.GooglePlayUtil;
import com.dalmemex.util.Network;
import com.dalmemex.wallet.MyWalletActivity;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EarnCreditClickListener3;
import unnamed.GameCentreTypeToken;

public class GameCenterFragment extends BaseTabFragment implements SwipeRefreshLayout.OnRefreshListener, MyHandler.Callback, DalmemexRecyclerViewInterFace.OnItemClickListener {

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private GameCentreNewAdapter adapter;
    /**
     * This field is static, so every instance of this fragment shares one payload.
     * setMenuVisibility and onRefresh create it on first use, and onDestroy sets it back to null
     * only while it still carries that instance's handler.
     */
    private static AsyncRequest.Payload requestPayload = null;
    /**
     * Sends messages to this instance's handleMessage. setMenuVisibility and onRefresh put it on
     * the shared payload, and onDestroy compares against it to decide whether to release that
     * payload.
     */
    private final MyHandler handler = new MyHandler(this);
    /**
     * Holds the models parsed from the latest response. The same list object goes to the adapter's
     * constructor and again through setItem. It is cleared before each successful parse and on
     * each online refresh.
     */
    private ArrayList<GameCentreModel> gameModels = new ArrayList<GameCentreModel>();
    private TextView creditCountView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Passed to GetGameCenterRequest.start, and matched by its case in handleMessage.
     */
    private final int requestCode = 101;
    
    private Menu optionsMenu = null;
    private MenuItem earnCreditItem = null;
    private View earnCreditActionView = null;

    /**
     * Static accessors for the menu and earn-credit item saved in onCreateOptionsMenu. Both stay
     * null until the earn-credit branch there runs. onDestroy sets optionsMenu back to null but
     * leaves earnCreditItem as it is.
     */
    public static Menu getOptionsMenu(GameCenterFragment fragment) {
        return fragment.optionsMenu;
    }

    public static MenuItem getEarnCreditItem(GameCenterFragment fragment) {
        return fragment.earnCreditItem;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the title that newInstance stored under "TITLE" and asks for an options menu, so
        // onCreateOptionsMenu runs.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mTitle = bundle.getString("TITLE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_center, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.game_center_list);
        layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        // When offline at creation, the list is hidden and the error view is shown. The adapter is
        // still attached, so a later 200 response in handleMessage shows the list again and hides
        // the error view.
        if (!Network.isConnected(getActivity().getApplicationContext())) {
            (view.findViewById(R.id.game_center_list)).setVisibility(View.GONE);
            (view.findViewById(R.id.game_center_error)).setVisibility(View.VISIBLE);
        }
        adapter = new GameCentreNewAdapter(gameModels);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.game_center_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        setTitle(getString(R.string.game_center_title));
        setTitle(mTitle);

        // The menu is cleared first, so this fragment's items appear only through the branch
        // below. When its condition fails, the menu stays empty apart from whatever super adds.
        menu.clear();

        // earn credit
        if (CountryUtils.isIndia(getActivity()) || !AccountsUtils.getEnabledVisibleIndiaPhoneNums(getActivity()).isEmpty()) {
            // Reached when CountryUtils counts the device as India, or when at least one enabled,
            // visible India phone number exists. The menu is saved for getOptionsMenu. The action
            // view gets the earn-credit click listener, and its count view is filled by the tab
            // activity when one is attached.
            this.optionsMenu = menu;
            inflater.inflate(R.menu.game_center, menu);
            earnCreditItem = menu.findItem(R.id.game_center_menu_earn_credit);
            if (earnCreditItem != null) {
                earnCreditActionView = earnCreditItem.getActionView();
                creditCountView = (TextView) earnCreditActionView.findViewById(R.id.earn_credit_count);
                earnCreditActionView.setOnClickListener(this.earnCreditClickListener);
                TabFragmentActivity activity = getTabActivity();
                if (activity != null) {
                    activity.refreshEarnCreditCount(creditCountView, earnCreditItem);
                }
            }
        }

        final ActionBar actionBar = getActionBarActivity().getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public static Fragment newInstance(final String title) {
        // Stores the title under "TITLE", the key that onCreate reads back.
        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title);
        GameCenterFragment fragment = new GameCenterFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Click listener for the earn-credit action view, built with this fragment. onDestroy removes
     * it from the view.
     */
    private View.OnClickListener earnCreditClickListener = new EarnCreditClickListener3(this);

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The earn-credit item passes the tab activity's current count to WalletUtils, but only
        // when a tab activity is attached. The wallet item opens MyWalletActivity. Every item,
        // handled or not, is then passed on to super.
        int id = item.getItemId();
        switch (id) {
            case R.id.game_center_menu_earn_credit:
                TabFragmentActivity activity = getTabActivity();
                if (activity != null) {
                    WalletUtils.handleEarnCreditOnClick(getActivity(), activity.getEarnCreditCount());
                }
                break;
            case R.id.game_center_menu_wallet:
                startActivity(new Intent(getActivity().getApplicationContext(), MyWalletActivity.class));
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        // Each time the menu becomes visible, a new request starts on the static payload, which is
        // created if absent. When the menu is hidden, the payload's handler is set to null and
        // pending ReportUtils changes are committed.
        super.setMenuVisibility(visible);
        if (visible) {
            if (requestPayload == null) {
                requestPayload = new AsyncRequest.Payload();
            }
            // The handler is set again on every show because hiding clears it, and any other
            // instance can replace it on the shared payload.
            requestPayload.handler = handler;
            GetGameCenterRequest.start(requestPayload, requestCode);
        } else {
            if (requestPayload != null) {
                requestPayload.handler = null;
            }
            ReportUtils.getInstance().commitChanges();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int requestAction) {
    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int requestAction) {
    }

    @Override
    public void onRefreshUI(boolean refresh) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release the shared payload if it carries this fragment's handler, the saved menu and the
        // action view's listener. The next visibility change or refresh creates a new payload.
        if (requestPayload != null && requestPayload.handler == handler) {
            requestPayload = null;
        }
        optionsMenu = null;
        creditCountView = null;
        if (earnCreditActionView != null) {
            earnCreditActionView.setOnClickListener(null);
            earnCreditActionView = null;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (adapter != null) {
            GameCentreModel model = adapter.getItem(position);
            if (model != null) {
                String packageName = model.getPackageName();
                boolean support = GooglePlayUtil.checkPlayServices(getActivity().getApplicationContext());
                if (!GameCentreNewUtil.isPackageExisted(packageName)) {
                    if (support) {
                        if (!TextUtils.isEmpty(packageName)) {
                            GooglePlayUtil.intentGooglePlayNonDalmemex(getActivity().getApplicationContext(), packageName);
                        } else {
                            String gameUrl = model.getGameUrl();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(gameUrl)));
                            } catch (ActivityNotFoundException anfe) {
                                anfe.printStackTrace();
                            }
                        }
                    } else {
                        String gameUrl = model.getGameUrl();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(gameUrl)));
                        } catch (ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                } else {
                    try {
                        PackageManager manager = getActivity().getPackageManager();
                        Intent i = manager.getLaunchIntentForPackage(packageName);
                        if (i != null) {
                            startActivity(i);
                        }
                    } catch (ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive while detached or not visible are dropped before the payload is
        // read or reset.
        if (this.isDetached() || !this.isVisible()) {
            return;
        }
        switch (msg.what) {
            case requestCode: {
                // The bundle is read into a local before requestPayload.reset() runs, so parsing
                // works from that reference whatever reset changes on the shared payload.
                Bundle bundle = requestPayload.bundle;
                requestPayload.reset();
                if (bundle != null) {
                    // Only result_code 200 replaces the list. Any other code, or a null bundle,
                    // leaves gameModels and the adapter as they were.
                    int statusCode = bundle.getInt("result_code");
                    if (statusCode == 200) {
                        gameModels.clear();
                        String response = bundle.getString("response");
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                // Each element of the "data" array is turned back into a JSON
                                // string and converted by Gson with the Type from
                                // GameCentreTypeToken. For example, a data array holding two
                                // objects yields two models, in array order.
                                GameCentreTypeToken typeToken = new GameCentreTypeToken(this);
                                Type jsonType = typeToken.getType();
                                JSONObject jObject = new JSONObject(response);
                                JSONArray jArray = jObject.getJSONArray("data");
                                for (int i = 0; i < jArray.length(); i++) {
                                    jObject = jArray.getJSONObject(i);
                                    String gameJson = jObject.toString();
                                    GameCentreModel gameModel = new Gson().fromJson(gameJson, jsonType);
                                    gameModels.add(gameModel);
                                }
                                adapter.setItem(gameModels);
                                adapter.notifyDataSetChanged();
                                recyclerView.setVisibility(View.VISIBLE);
                                if (getActivity() != null) {
                                    View errorMessage = getActivity().findViewById(R.id.game_center_error);
                                    if (errorMessage != null) {
                                        errorMessage.setVisibility(View.GONE);
                                    }
                                }
                            } catch (JSONException e) {
                                // On a JSONException, such as a response without a "data" array,
                                // the models added before the failure stay in gameModels, and the
                                // visibility changes above are skipped.
                                e.printStackTrace();
                            }
                        }
                        // Notifies the adapter whether or not parsing ran, for example after an
                        // empty response has left gameModels cleared.
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Offline, the list is hidden and the error view shown, both found through the activity.
        // Online, the list is emptied and redrawn empty at once, a new request starts on the
        // shared payload, and the spinner stops without waiting. handleMessage fills the list when
        // the response arrives.
        if (!Network.isConnected(getActivity().getApplicationContext())) {
            (getActivity().findViewById(R.id.game_center_list)).setVisibility(View.GONE);
            (getActivity().findViewById(R.id.game_center_error)).setVisibility(View.VISIBLE);
        } else {
            gameModels.clear();
            if (requestPayload == null) {
                requestPayload = new AsyncRequest.Payload();
            }
            requestPayload.handler = handler;
            GetGameCenterRequest.start(requestPayload, requestCode);
            adapter.notifyDataSetChanged();
            swipeRefreshLayout.setRefreshing(false);
        }
    }

}
