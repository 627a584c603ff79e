/*
 * Lets the user search stores as they type. Each text change normalizes the input and hides the
 * list below 3 characters. Otherwise it shows a loading placeholder (a trailing null in
 * `storeList`) and either restores a cached result for that keyword or schedules a request 200 ms
 * later. Replies reach `handleMessage`, which replaces the placeholder with the page, caches the
 * list and next-page cursor per keyword, and shows a footer when no more pages exist. The
 * adapter's scroll trigger calls `onLoadMore` to append pages, and the editor's search key or the
 * footer opens the full-result screen with the cached list and cursor.
 */
package com.dalmemex.client.app.coupon;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.edge.request.coupon.CouponSearchStoreOrOfferRequest;
import com.dalmemex.edge.response.NextResponse;
import com.dalmemex.edge.response.coupon.CouponSearchStoreResponse;
import com.dalmemex.edge.response.coupon.CouponStoreResponseModel;
import com.dalmemex.util.DalmemexStringUtils;
import com.dalmemex.util.CollectionUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchStoreResultActivity extends BaseActivity implements
        TextWatcher, View.OnTouchListener, TextView.OnEditorActionListener, MyHandler.Callback,
        SearchStoreResultAdapter.OnSearchStoreListener {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Page size sent with each request; `onLoadMore` also uses it to check the paging cursor.
     */
    private final int pageSize = 20;

    private Toolbar toolbar;
    private RecyclerView storeResultsView;
    private EditText searchInput;
    private SearchStoreResultAdapter adapter;

    private String keyword;
    /**
     * Paging cursor from the last reply for the current keyword; null means no further page.
     */
    private NextResponse nextPage;
    private Handler handler;

    /**
     * `MSG_SEARCH_STORES` carries a request reply and `MSG_DELAYED_SEARCH` starts a first-page
     * request after the typing delay.
     */
    private final int MSG_SEARCH_STORES = 1000;
    private final int MSG_DELAYED_SEARCH = 1001;

    /**
     * The adapter holds this same list by reference, so rebuilding the adapter after removing
     * entries shows those removals. A trailing null is the loading placeholder.
     */
    private List<CouponStoreResponseModel> storeList = new ArrayList<>();
    /**
     * Results and cursors are cached per normalized keyword, so retyping a keyword skips the
     * request; both caches are cleared on destroy and on home navigation.
     */
    private HashMap<String, List<CouponStoreResponseModel>> storeListCache = new HashMap<>();
    private HashMap<String, NextResponse> nextPageCache = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_search_store);

        // `setupListeners` must come before `readKeywordFromIntent`: its `setText` fires
        // `onTextChanged`, which needs the handler and the adapter.
        bindViews();
        setupToolbar();
        setupRecyclerView();
        setupListeners();
        readKeywordFromIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        storeListCache.clear();
        nextPageCache.clear();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ViewUtils.hideKeyboard(searchInput);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SEARCH_STORES:
                Bundle bundle = msg.getData();
                // Offline: a toast is shown and the loading placeholder is dropped.
                if (!Network.isConnected(this)) {
                    Toast.makeText(this, R.string.toast_network_unavailable, Toast.LENGTH_SHORT).show();
                    // Offline, a trailing placeholder is removed so no loading row stays on
                    // screen.
                    if (storeList.size() > 0 && storeList.get(storeList.size() - 1) == null) {
                        storeList.remove(storeList.size() - 1);
                        adapter.setStoreList(storeList);
                    }
                } else {
                    // The reply bundle carries a success flag and, on success, the JSON body.
                    boolean success = bundle.getBoolean("is_scs");
                    if (success && !keyword.isEmpty()) {
                        String json = bundle.getString("body");
                        CouponSearchStoreResponse response = GsonHelper
                                .fromJson(json, CouponSearchStoreResponse.class);
                        if (response != null && response.getTotal() != 0) {
                            List<CouponStoreResponseModel> list = response.getData();
                            if (list != null) {
                                adapter.setLoaded();
                                // A single entry here is taken to be the placeholder added by
                                // `onTextChanged` for a first page, so it is replaced by the page.
                                if (storeList.size() == 1) {
                                    storeList.remove(storeList.size() - 1);
                                    storeList.addAll(list);
                                    storeListCache.put(keyword, list);
                                    adapter.setStoreList(storeList);
                                } else {
                                    // When paging, only the trailing placeholder is removed,
                                    // keeping the earlier pages; otherwise the list is cleared
                                    // first.
                                    if (!CollectionUtils.isEmpty(storeList) && storeList.get(storeList.size() - 1) == null) {
                                        storeList.remove(storeList.size() - 1);
                                    } else {
                                        storeList.clear();
                                    }

                                    // The cache gets its own copy of the accumulated pages, so
                                    // placeholders appended to `storeList` later don't enter it.
                                    List<CouponStoreResponseModel> tempList = new ArrayList<>(storeList);
                                    storeList.addAll(list);
                                    tempList.addAll(list);
                                    storeListCache.put(keyword, tempList);
                                    adapter.setStoreList(storeList);
                                }

                                nextPage = response.getNext();
                                nextPageCache.put(keyword, nextPage);
                                // The footer appears only once no next page exists.
                                showFooter(nextPage == null);
                            }
                        } else {
                            if (storeList.size() > 0 && storeList.get(storeList.size() - 1) == null) {
                                storeList.remove(storeList.size() - 1);
                            }

                            // A zero-total or unreadable reply caches an empty list, so retyping
                            // that keyword skips the request and shows the footer.
                            storeListCache.put(keyword, new ArrayList<CouponStoreResponseModel>());
                            adapter.setStoreList(storeList);
                            showFooter(true);
                        }
                    } else {
                        // On a failed reply the placeholder is removed from the shared list.
                        // `showFooter` then rebuilds the adapter, which is what makes the removal
                        // visible.
                        if (!TextUtils.isEmpty(keyword)) {
                            if (storeList.size() > 0 && storeList.get(storeList.size() - 1) == null) {
                                storeList.remove(storeList.size() - 1);
                            }

                            showFooter(true);
                        }
                    }
                }
                break;

            case MSG_DELAYED_SEARCH:
                loadStores(false);
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Index 2 of `getCompoundDrawables` is the end (right) drawable used as the clear
            // button.
            if (searchInput.getCompoundDrawables()[2] != null) {
                // The tap is a clear if it lands right of the drawable's left edge less a margin.
                // For example, with right 1000, a 48 px drawable and a 32 px margin, x = 920.
                int x = (int) (searchInput.getRight() - searchInput.getCompoundDrawables()[2]
                        .getBounds().width() -
                        getResources().getDimension(R.dimen.margin_16dp));
                if (event.getRawX() >= x) {
                    // Cancels any pending search before clearing; `setText("")` also runs
                    // `onTextChanged` with an empty word.
                    handler.removeMessages(MSG_DELAYED_SEARCH);
                    keyword = "";
                    searchInput.setText("");
                    setResultsVisible(false);
                }
            }
        }

        // Returning false lets the `EditText` still handle the touch, such as placing the cursor.
        return false;
    }

    // region Input listener functions
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Lowercase, trimmed and stripped of symbols, so cache keys and requests use the
        // normalized word.
        String currentWord = s.toString().toLowerCase().trim();
        currentWord = DalmemexStringUtils.ignoreSymbol(currentWord);

        // Every keystroke cancels the pending delayed search, so only the last word within 200 ms
        // sends a request.
        handler.removeMessages(MSG_DELAYED_SEARCH);

        // For example, "ab" hides the list and "abc" starts a search.
        if (currentWord.length() < 3) {
            this.keyword = currentWord;
            setResultsVisible(false);
            ViewUtils.setClearButtonWith70Opacity(this, searchInput, true, currentWord);
        } else {
            CollectionUtils.resetList(storeList);
            keyword = currentWord;

            if (!TextUtils.isEmpty(keyword)) {
                // Make progress bar loading
                storeList.add(null);
                adapter.setStoreList(storeList);
                setResultsVisible(true);

                if (!CollectionUtils.isEmpty(storeListCache)) {
                    if (storeListCache.keySet().contains(keyword)) {
                        storeList.remove(storeList.size() - 1);
                        storeList.addAll(storeListCache.get(keyword));
                        adapter.setStoreList(storeList);
                        nextPage = nextPageCache.get(keyword);
                        // `showFooter(false)` does nothing, so these two calls show the footer
                        // when the cached list is empty or no next page exists.
                        showFooter(CollectionUtils.isEmpty(storeList));
                        showFooter(nextPage == null);
                    } else {
                        // Delay the search request while the user is typing
                        handler.sendEmptyMessageDelayed(MSG_DELAYED_SEARCH, 200);
                    }
                } else {
                    handler.sendEmptyMessageDelayed(MSG_DELAYED_SEARCH, 200);
                }
            } else {
                setResultsVisible(false);
            }

            ViewUtils.setClearButtonWith70Opacity(this, searchInput, false, "");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Resets the adapter's load-more flag after each edit, so scrolling the new list can page
        // again.
        adapter.setLoaded();
    }

    // User search in the searchInput by clicking the enter button in the keyboard
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // `keyword` is the normalized word, so fewer than 3 characters after normalizing shows a
        // toast. The action is consumed either way.
        if (TextUtils.isEmpty(keyword) || keyword.length() <= 2 ) {
            Toast.makeText(this, R.string.coupon_cannot_search, Toast.LENGTH_SHORT).show();
        } else {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                openFullResults();
            }
        }

        return true;
    }

    @Override
    public void onStoreResultItemClick(CouponStoreResponseModel couponStoreResponseModel) {
        // Closes this screen before opening the store's offer page.
        finish();
        NavigationUtils.startStoreOfferPage(this, couponStoreResponseModel);
    }

    @Override
    public void onSeeAllResultsClick() {
        openFullResults();
    }

    // Pagination
    @Override
    public void onLoadMore() {
        if (nextPage != null) {
            String after = nextPage.getAfter();
            // Loads only when the cursor is a non-zero multiple of the page size. For example,
            // "40" gives 40 % 20 == 0 and loads, while "35" stops paging.
            if (!TextUtils.isEmpty(after) && !after.equals("0") && Integer.valueOf(after) % pageSize == 0) {
                // Adds the placeholder first; `handleMessage` drops it when the page arrives.
                storeList.add(null);
                adapter.setStoreList(storeList);

                loadStores(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.homeAsUp:
                Log.d(TAG, "BackPressed");
                onBackPressed();
                // The caches are cleared only after `onBackPressed` has been called.
                storeListCache.clear();
                nextPageCache.clear();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    // endregion

    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.search_action_bar);
        storeResultsView = (RecyclerView) findViewById(R.id.search_store_view);
        searchInput = (EditText) findViewById(R.id.search_text);
    }

    private void setupToolbar() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        searchInput.setHint(R.string.search_store_hint);
    }

    private void setupRecyclerView() {

        storeResultsView.setLayoutManager(new LinearLayoutManager(this));
        // The layout manager must be set first, because the adapter's constructor reads it to
        // watch scrolling.
        adapter = new SearchStoreResultAdapter(getBaseContext(), storeResultsView);
        storeResultsView.setAdapter(adapter);
    }

    private void setupListeners() {
        // searchInput listener
        searchInput.addTextChangedListener(this);
        searchInput.setOnTouchListener(this);
        searchInput.setOnEditorActionListener(this);

        // adapter listener
        adapter.setOnSearchStoreListener(this);

        // Using handler to delayedSearch function
        handler = new MyHandler(this);
    }

    private void readKeywordFromIntent() {
        Intent intent = getIntent();
        keyword = intent.getStringExtra("keyword");
        if (!TextUtils.isEmpty(keyword)) {
            searchInput.setText(keyword);
            searchInput.setSelection(keyword.length());
            handler.sendEmptyMessageDelayed(MSG_DELAYED_SEARCH, 200);
        }
    }

    // Call the API to receive the data to render the searching view
    private void loadStores(boolean paging) {
        if (!TextUtils.isEmpty(keyword)) {
            String after = "";
            // A first page is sent with an empty cursor; a page request sends null when no cursor
            // is known.
            if (paging) after = nextPage == null ? null : nextPage.getAfter();

            // Replies for a keyword that is no longer current are dropped.
            final String requestKeyword = keyword;
            // This handler has no explicit looper, so it uses the calling thread's looper.
            Handler replyHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (requestKeyword.equals(keyword)) {
                        SearchStoreResultActivity.this.handleMessage(msg);
                    }
                    return true;
                }
            });

            new CouponSearchStoreOrOfferRequest(replyHandler, MSG_SEARCH_STORES, "stores", keyword,
                    pageSize, after).sendRequest();
        }
    }

    private void setResultsVisible(boolean visible) {
        storeResultsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only shows the footer; passing false changes nothing, and only `setStoreList` hides it
     * again.
     */
    private void showFooter(boolean visible) {
        if (visible) {
            adapter.setKeyword(keyword);
            adapter.setFooter();
        }
    }

    // Open another activity for user to see full results
    private void openFullResults() {

        // Only when no loading placeholder is at the end of the list
        if (storeList.size() == 0 || storeList.get(storeList.size() - 1) != null) {
            // Hide keyboard
            ViewUtils.hideKeyboard(searchInput);

            // Set the intent for SearchStoreFullResultActivity
            Intent intent = new Intent(this, SearchStoreFullResultActivity.class);
            intent.putExtra(SearchStoreFullResultActivity.KEYWORD, keyword);
            // Sends the cached list for the keyword as JSON, which holds the pages without
            // placeholders.
            intent.putExtra(SearchStoreFullResultActivity.RESULT_LIST, GsonHelper.toJson(storeListCache.get(keyword)));
            // The cursor is sent as null when no next page exists or it is empty.
            intent.putExtra(SearchStoreFullResultActivity.AFTER, (nextPage == null || TextUtils.isEmpty(nextPage.getAfter()) ? null : nextPage.getAfter()));
            startActivity(intent);

            // Finish when the full result is opened
            finish();
        }
    }
}
