package com.dalmemex.client.app.coupon;

import static com.dalmemex.client.app.coupon.StubAccount.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.login.RegistrationActivity;
import com.dalmemex.client.app.share.ShareFriendsActivity;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.widget.view.ProgressView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Coupons against the stub server's seed.json. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class CouponsTest {

    @Before
    public void bind() {
        AppHost.bindChatService();
        // no Chrome here: its custom tabs service can't be bound
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
    }

    @After
    public void signOut() {
        AccountManager.getInstance().updateAccountInfo(new AccountInfo());
    }

    @Test
    public void couponTabListsHottestOffersOnlyForIndianNumbers() throws Exception {
        StubAccount.signIn("852");
        assertEquals(4, ((TabLayout) tabs().findViewById(R.id.tabs)).getTabCount());

        StubAccount.signIn("91");
        TabFragmentActivity tabs = tabs();
        assertEquals(5, ((TabLayout) tabs.findViewById(R.id.tabs)).getTabCount());
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(3);
        View offer = awaitText(tabs, "20% off novels");
        clickItem(offer);
        Intent detail = next(tabs);
        assertEquals(OfferDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("o1", detail.getStringExtra("offer_id"));
    }

    @Test
    public void everyHottestOfferShowsAndOpens() throws Exception {
        StubAccount.signIn("91");
        TabFragmentActivity tabs = tabs();
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(3);
        String[][] offers = {{"20% off novels", "o1"}, {"Buy 2 get 1 free", "o2"}, {"Free delivery", "o3"},
                {"10% off fruit", "o4"}, {"Hotel nights 15% off", "o5"}};
        for (String[] offer : offers) {
            clickItem(awaitText(tabs, offer[0]));
            assertEquals(offer[1], next(tabs).getStringExtra("offer_id"));
        }
    }

    @Test
    public void hottestOffersPageAgainOnceTheLastPageIsRefreshed() throws Exception {
        HottestOffersFragment hottest = hottestOffers();
        // A page without next is the last one.
        Message lastPage = Message.obtain(null, 101);
        lastPage.getData().putBoolean("is_scs", true);
        lastPage.getData().putString("body", "{\"data\":[]}");
        hottest.handleMessage(lastPage);

        SwipeRefreshLayout swipe = hottest.getView().findViewById(R.id.swipe_refresh_view);
        swipe.setRefreshing(true);
        hottest.onRefresh();
        await(() -> !swipe.isRefreshing());
        RecyclerView.Adapter<?> list = ((RecyclerView) hottest.getView().findViewById(R.id.recycler_view)).getAdapter();
        int rows = list.getItemCount();
        // The stub's next page has no after, so the five offers come again.
        hottest.onLoadMore();
        await(() -> list.getItemCount() == rows + 5);
    }

    @Test
    public void aFailedHottestOffersPageDropsItsLoadingRow() throws Exception {
        HottestOffersFragment hottest = hottestOffers();
        RecyclerView.Adapter<?> list = ((RecyclerView) hottest.getView().findViewById(R.id.recycler_view)).getAdapter();
        int rows = list.getItemCount();
        // 103 is the loading row that onLoadMore posts before it asks for the next page.
        hottest.handleMessage(Message.obtain(null, 103));
        assertEquals(rows + 1, list.getItemCount());
        Message failed = Message.obtain(null, 101);
        failed.getData().putBoolean("is_scs", false);
        hottest.handleMessage(failed);
        await(() -> list.getItemCount() == rows);
    }

    @Test
    public void aRightToLeftProgressBarFillsItsShareFromTheRight() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.progressDirection, "rightToLeft").build();
        ProgressView bar = new ProgressView(RuntimeEnvironment.getApplication(), attrs);
        bar.layout(0, 0, 200, 10);
        bar.setProgress(25);
        float[] drawn = new float[2];
        bar.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                drawn[0] = left;
                drawn[1] = right;
            }
        });
        assertEquals(150f, drawn[0], 0.01f);
        assertEquals(200f, drawn[1], 0.01f);
    }

    /** Signs in an Indian number and shows the hottest offers tab once its first offer is listed. */
    private static HottestOffersFragment hottestOffers() throws Exception {
        StubAccount.signIn("91");
        TabFragmentActivity tabs = tabs();
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(3);
        awaitText(tabs, "20% off novels");
        for (Fragment tab : tabs.getSupportFragmentManager().getFragments())
            for (Fragment page : tab.getChildFragmentManager().getFragments())
                if (page instanceof HottestOffersFragment) return (HottestOffersFragment) page;
        return null;
    }

    @Test
    public void popularStoreOpensItsOffers() throws Exception {
        StubAccount.signIn("91");
        TabFragmentActivity tabs = tabs();
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(3);
        ((ViewPager) tabs.findViewById(R.id.coupon_view_pager)).setCurrentItem(1);
        clickItem(awaitText(tabs, "1 offers"));
        Activity store = Robolectric.buildActivity(CouponStoreActivity.class, next(tabs)).setup().get();
        clickItem(awaitText(store, "Two nights or more"));
        assertEquals("o5", next(store).getStringExtra("offer_id"));
    }

    @Test
    public void searchFindsStoresAsYouTypeThenOffersOfAStore() throws Exception {
        StubAccount.signIn("91");
        TabFragmentActivity tabs = tabs();
        ((ViewPager) tabs.findViewById(R.id.viewpager)).setCurrentItem(3);
        tabs.findViewById(R.id.tab_search).performClick();
        Activity search = Robolectric.buildActivity(SearchStoreResultActivity.class, next(tabs)).setup().get();
        ((EditText) search.findViewById(R.id.search_text)).setText("no");
        assertEquals(View.GONE, search.findViewById(R.id.search_store_view).getVisibility());
        ((EditText) search.findViewById(R.id.search_text)).setText("novel");
        awaitText(search, "Book Nook");
        ((EditText) search.findViewById(R.id.search_text)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        Intent fullIntent = next(search);
        assertEquals("novel", fullIntent.getStringExtra("keyword"));
        Activity full = Robolectric.buildActivity(SearchStoreFullResultActivity.class, fullIntent).setup().get();
        clickItem(awaitText(full, "Book Nook"));
        Intent storeIntent = next(full);
        assertEquals("novel", storeIntent.getStringExtra(CouponStoreActivity.COUPON_SEARCH_KEY));
        Activity store = Robolectric.buildActivity(CouponStoreActivity.class, storeIntent).setup().get();
        awaitText(store, "All paperback novels");
    }

    @Test
    public void fullResultsNearTheirEndAnnounceTheLoadingRowAsInserted() throws Exception {
        StubAccount.signIn("91");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchStoreFullResultActivity.class).putExtra("keyword", "novel");
        SearchStoreFullResultActivity full = Robolectric.buildActivity(SearchStoreFullResultActivity.class, intent).setup().get();
        awaitText(full, "Book Nook");
        RecyclerView.Adapter<?> adapter = ((RecyclerView) full.findViewById(R.id.search_store_full_result_view)).getAdapter();
        int[] inserted = TestDriver.insertions(adapter);
        int rows = adapter.getItemCount();
        full.onLoadMore();
        assertEquals(rows, inserted[0]);
        assertEquals(1, inserted[1]);
    }

    @Test
    public void offerDetailCopiesTheCodeOpensTheLinkLikesOnceReportsAndShares() throws Exception {
        Activity unsigned = Robolectric.buildActivity(OfferDetailActivity.class, detailIntent("o5")).setup().get();
        assertEquals(RegistrationActivity.class.getName(), next(unsigned).getComponent().getClassName());

        StubAccount.signIn("91");
        Activity detail = Robolectric.buildActivity(OfferDetailActivity.class, detailIntent("o5")).setup().get();
        awaitText(detail, "Hotel nights 15% off");
        detail.findViewById(R.id.btn_get_coupon).performClick();
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("STAY15", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        Intent link = next(detail);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().endsWith("/coupon/o5"));

        int likes = likes("o5");
        detail.findViewById(R.id.tv_like).performClick();
        await(() -> likes("o5") == likes + 1);
        detail.findViewById(R.id.tv_like).performClick();
        assertEquals(likes + 1, likes("o5"));

        detail.findViewById(R.id.btn_report).performClick();
        android.app.Dialog report = ShadowDialog.getLatestDialog();
        ((AlertDialog) report).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView done = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(detail.getString(R.string.offer_details_report_dialog_success_msg), done.getText().toString());

        detail.findViewById(R.id.btn_share).performClick();
        Intent share = next(detail);
        assertEquals(ShareFriendsActivity.class.getName(), share.getComponent().getClassName());
    }

    private static Intent detailIntent(String offerId) {
        return new Intent(RuntimeEnvironment.getApplication(), OfferDetailActivity.class).putExtra("offer_id", offerId);
    }

    private static int likes(String offerId) {
        try {
            Map<?, ?> offer = com.dalmemex.util.GsonHelper.fromJson(StubAccount.http("GET", "/v1/coupon/offers/" + offerId, null), Map.class);
            return ((Number) offer.get("likes_count")).intValue();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static TabFragmentActivity tabs() {
        return Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
    }

    private static Intent next(Activity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    static View awaitText(Activity activity, String text) {
        View[] found = new View[1];
        await(() -> (found[0] = find(activity.getWindow().getDecorView(), text)) != null);
        return found[0];
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the list row that holds the view. */
    static void clickItem(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }
}
