/*
 * Shows the full search results for a keyword as a vertical list of offers, optionally topped by a
 * horizontal strip of matching stores passed in by the launching screen. Offers are fetched 15 at
 * a time, starting in onCreate, and each reply reaches handleMessage with what offersWhat. The
 * offer cursor is kept in next, and reachedEnd stops further loads once a reply has no next. The
 * store strip pages separately under storesWhat, with its cursor in after, taken first from the
 * intent and then from each reply. Taps open offer or store pages through NavigationUtils, and
 * tapping the read-only search field returns to SearchStoreResultActivity with the same keyword.
 */
package com.dalmemex.client.app.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.edge.request.coupon.CouponSearchStoreOrOfferRequest;
import com.dalmemex.edge.response.NextResponse;
import com.dalmemex.edge.response.coupon.CouponOfferResponseModel;
import com.dalmemex.edge.response.coupon.CouponOffersResponse;
import com.dalmemex.edge.response.coupon.CouponSearchStoreResponse;
import com.dalmemex.edge.response.coupon.CouponStoreResponseModel;
import com.dalmemex.util.CollectionUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SearchStoreFullResultActivity extends BaseActivity
        implements View.OnClickListener, MyHandler.Callback,
        SearchStoreFullResultAdapter.StoreAdapterListener,
        SearchStoreResultSuggestionAdapter.searchStoreResultSuggestionListener
{
    /**
     * Intent extra keys. KEYWORD, RESULT_LIST and AFTER are read in readIntentExtras, and KEYWORD
     * is passed on when going back to the search screen.
     */
    public final static String KEYWORD = "keyword";
    public final static String RESULT_LIST = "result_list";
    public final static String NEXT = "next";
    public final static String AFTER = "after";
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Message codes that tell handleMessage which request a reply belongs to.
     */
    private final int offersWhat = 1000;
    private final int storesWhat = 1001;
    private final int offersPageSize = 15;
    /**
     * Store page size. onLoadMoreData only continues when after is a multiple of it.
     */
    private final int storesPageSize = 20;
    private Toolbar toolbar;
    private EditText searchText;
    private RecyclerView resultsView;
    private View suggestionView;
    private SearchStoreFullResultAdapter resultAdapter;
    private SearchStoreResultSuggestionAdapter suggestionAdapter;
    private Handler handler;

    private String keyword;
    private List<CouponStoreResponseModel> suggestions = new ArrayList<>();
    /**
     * Store-strip cursor, taken from the intent and then replaced by each store reply. A null
     * value stops further store loads.
     */
    private String after;

    private List<SearchStoreFullResultAdapter.ResultModel> results = new ArrayList<>();
    /**
     * Offer paging cursor. Null means the first page is requested. It keeps its last value when a
     * reply has no next, because reachedEnd then blocks further requests.
     */
    private NextResponse next;
    private boolean reachedEnd;
    /**
     * Ensures the result count is set from the first non-empty offers reply only.
     */
    private boolean firstPage = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_search_full_result);

        // Order matters: the keyword must be read before initHandler sends the first offers
        // request, and the views must be found before the setup calls use them.
        readIntentExtras();
        initHandler();
        findViews();
        setupToolbar();
        setupSearchText();
        setupResultsView();
        setupSuggestionView();
        setupListeners();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case offersWhat:
                Bundle data = msg.getData();
                // Connectivity is checked when the response arrives; if offline a toast is
                // shown, the loading row is dropped, loading ends and the response is dropped.
                if (!Network.isConnected(this))
                {
                    Toast.makeText(this, R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
                    resultAdapter.setResultsObject(results);
                    resultAdapter.onLoadFinished();
                } else
                {
                    if (data.getBoolean("is_scs"))
                    {
                        CouponOffersResponse response = GsonHelper.fromJson(data.getString("body"), CouponOffersResponse.class);
                        // A null parse or a total of 0 takes this path, which appends a null entry
                        // to results instead of models.
                        if (response == null || response.getTotal() == 0)
                        {
                            //No result
                            results.add(null);
                            resultAdapter.setResultsObject(results);
                        } else
                        {
                            // Only the first page's total reaches the adapter, so later pages do
                            // not change the shown count.
                            if (firstPage)
                            {
                                resultAdapter.setNumOfResult(response.getTotal());
                                firstPage = false;
                            }

                            // A reply without next marks the end, and a reply with one supplies
                            // the cursor for the next requestOffers. For example, if page 1 has
                            // next and page 2 does not, onLoadMore after page 2 returns at once.
                            if (response.getNext() == null)
                            {
                                reachedEnd = true;
                            } else
                            {
                                next = response.getNext();
                            }

                            // toResultModels returns null for empty data, so an empty page adds
                            // nothing but still ends loading.
                            List<SearchStoreFullResultAdapter.ResultModel> models = toResultModels(response.getData());
                            if (models != null)
                            {
                                results.addAll(models);
                            }
                            resultAdapter.setResultsObject(results);
                            resultAdapter.onLoadFinished();
                        }
                    } else
                    {
                        // A failed request leaves results and next unchanged and just ends
                        // loading, so a later onLoadMore retries the same cursor.
                        resultAdapter.setResultsObject(results);
                        resultAdapter.onLoadFinished();
                    }
                }
                break;
            case storesWhat:
                Bundle bundle = msg.getData();
                // Unlike the offers branch, an offline or failed store reply changes neither
                // suggestions nor after.
                if (!Network.isConnected(this)){
                    Toast.makeText(this, R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
                } else {
                    if (bundle.getBoolean("is_scs"))
                    {
                        CouponSearchStoreResponse response = GsonHelper.fromJson(bundle.getString("body"), CouponSearchStoreResponse.class);
                        // A null or empty store page returns early and leaves after as it was.
                        if (response == null || response.getTotal() == 0){
                            return;
                        } else {
                            List<CouponStoreResponseModel> storeList = response.getData();
                            if (storeList != null){
                                suggestionAdapter.setLoaded();
                                List<CouponStoreResponseModel> prevList = new ArrayList<>(suggestions);
                                // Appends to the same list the suggestion adapter was built with
                                // in setupSuggestionHeader, then hands that list to
                                // setSuggestionList.
                                suggestions.addAll(storeList);
                                prevList.addAll(storeList);
                                suggestionAdapter.setSuggestionList(suggestions);
                                // Keeps the reply's after only when it is non-empty. Otherwise
                                // after becomes null, which stops onLoadMoreData from requesting
                                // more stores.
                                if (response.getNext() != null && !TextUtils.isEmpty(response.getNext().getAfter())){
                                    after = response.getNext().getAfter();
                                } else {
                                    after = null;
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onSuggestionItemClick(final CouponStoreResponseModel model)
    {
        // Case-insensitive match: keyword "ab" with a store named "XAB" opens the offers page. A
        // store whose name lacks the keyword opens the store page, with the keyword passed along.
        if (model.getStoreName().toLowerCase().contains(keyword.toLowerCase()))
        {
            NavigationUtils.startStoreOfferPage(SearchStoreFullResultActivity.this, model);
        } else
        {
            NavigationUtils.startStorePage(this, keyword, model);
        }
    }

    @Override
    public void onLoadMoreData(){
        // Requests the next store page only when after is set, is not "0" and is a multiple of
        // storesPageSize: "40" loads more, "45" does not. Integer.valueOf throws
        // NumberFormatException if after is not numeric.
        if (after != null && !after.equals("0") && Integer.valueOf(after) % storesPageSize == 0)
        {
            String searchAfter;
            if(TextUtils.isEmpty(after)){
                searchAfter ="";
            }
            else{
                searchAfter = after;
            }
            // The reply is handled in handleMessage under storesWhat.
            new CouponSearchStoreOrOfferRequest(handler, storesWhat, "stores", keyword, storesPageSize, searchAfter).sendRequest();
        }
    }

    @Override
    public void onItemClick(SearchStoreFullResultAdapter.ResultModel model)
    {
        NavigationUtils.startOfferDetailPage(this, model.getOfferId(), "search");
    }

    @Override
    public void onLoadMore()
    {
        // Once reachedEnd is set, no loading row is added and no request is sent.
        if (reachedEnd)
        {
            return;
        }

        // The loading row goes in before the request. handleMessage later removes it by setting
        // results again and calling onLoadFinished.
        resultAdapter.setLoadingView();

        requestOffers();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.search_text:
                Intent intent = new Intent(this, SearchStoreResultActivity.class);
                intent.putExtra(KEYWORD, keyword);
                startActivity(intent);
                // Closes this screen so that going back from the search screen does not return
                // here.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
            case R.id.homeAsUp:
                // Both home ids go back, and the super call still runs afterwards.
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //////////////////////
    // Private Method //
    //////////////////////

    private void readIntentExtras()
    {
        keyword = getIntent().getStringExtra(KEYWORD);
        Type storePageResultList = new TypeToken<List<CouponStoreResponseModel>>() {}.getType();
        // Store suggestions arrive as a JSON list. The result decides, in setupSuggestionView and
        // setupListeners, whether the store strip is built.
        suggestions = GsonHelper.fromJson(getIntent().getStringExtra(RESULT_LIST), storePageResultList);
        after = getIntent().getStringExtra(AFTER);
    }

    private void initHandler()
    {
        handler = new MyHandler(this);
        // The first offers page is requested here while next is still null, so it carries no after
        // cursor.
        requestOffers();
    }

    private void findViews()
    {
        toolbar = (Toolbar) findViewById(R.id.search_action_bar);
        searchText = (EditText) findViewById(R.id.search_text);
        resultsView = (RecyclerView) findViewById(R.id.search_store_full_result_view);
    }

    private void setupToolbar()
    {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    private void setupSearchText()
    {
        searchText.setText(keyword);
        // Puts the cursor at the end of the keyword, which must be non-null here.
        searchText.setSelection(keyword.length());
        searchText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.clear_search_icon, 0);
        // Not focusable, so taps go to onClick and open the search screen instead of editing the
        // text.
        searchText.setFocusable(false);
        searchText.setLongClickable(false);
    }

    private void setupResultsView()
    {
        resultsView.setLayoutManager(new LinearLayoutManager(this));
        resultAdapter = new SearchStoreFullResultAdapter(this, keyword, resultsView);
        resultsView.setAdapter(resultAdapter);
        disableChangeAnimations(resultsView);
    }

    private void disableChangeAnimations(RecyclerView recyclerView){
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Only the SimpleItemAnimator type supports turning off change animations, so any other
        // animator is left as it is.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
    }

    private void setupSuggestionView()
    {
        // The store strip header is built, and handed to the result adapter, only when the intent
        // supplied stores.
        if (!CollectionUtils.isEmpty(suggestions))
        {
            setupSuggestionHeader((ViewGroup) resultsView);
            resultAdapter.setResultSuggestionView(suggestionView);
        }
    }

    private void setupSuggestionHeader(ViewGroup parent)
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        suggestionView = inflater.inflate(R.layout.recycler_view_coupon_search_store_result_horizontal, parent, false);

        RecyclerView suggestionListView = (RecyclerView) suggestionView.findViewById(R.id.store_result);
        suggestionListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        suggestionAdapter = new SearchStoreResultSuggestionAdapter(suggestions, suggestionListView);
        suggestionListView.setAdapter(suggestionAdapter);

        TextView titleView = (TextView) suggestionView.findViewById(R.id.store_result_title);
        // The title resource is parsed as HTML with the keyword inserted.
        titleView.setText(Html.fromHtml(getString(R.string.showing_store_title, keyword)));
    }

    private void setupListeners()
    {
        searchText.setOnClickListener(this);
        resultAdapter.setStoreAdapterListener(this);
        // Guarded in the same way as setupSuggestionView, because suggestionAdapter only exists
        // when suggestions were supplied.
        if(!CollectionUtils.isEmpty(suggestions)) {
            suggestionAdapter.setSearchStoreResultSuggestionListener(this);
        }
    }

    private void requestOffers()
    {
        // This local after shadows the store-strip field and holds the offer cursor from next.
        String after = next == null ? null : next.getAfter();
        new CouponSearchStoreOrOfferRequest(handler, offersWhat, "offers", keyword, offersPageSize, after).sendRequest();
    }

    private List<SearchStoreFullResultAdapter.ResultModel> toResultModels(List<CouponOfferResponseModel> input)
    {
        List<SearchStoreFullResultAdapter.ResultModel> output = null;
        // Returns null rather than an empty list for null or empty input, so callers must check.
        if (input != null && !input.isEmpty())
        {
            output = new ArrayList<>();
            for (CouponOfferResponseModel offer : input)
            {
                output.add(new SearchStoreFullResultAdapter.ResultModel(offer));
            }
        }

        return output;
    }
}
