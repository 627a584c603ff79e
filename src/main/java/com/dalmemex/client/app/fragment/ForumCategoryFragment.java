/*
 * Shows the forum category rows and opens the forum page for the one tapped, passing category 0, 1
 * or 2. Row padding and icons are set once in onCreateView, while onResume shows or hides rows
 * from two current checks: whether the device country is India and whether a forum id is present.
 * When the device is in India or an India phone number is enabled, the options menu adds an
 * earn-credit item whose count comes from the hosting TabFragmentActivity.
 */
package com.dalmemex.client.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.dalmemex.client.R;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.base.fragment.tab.BaseTabFragment;
import com.dalmemex.client.forums.ForumsBaseActivity;
import com.dalmemex.client.forums.ForumsMainPage;
import com.dalmemex.client.widget.ForumsMainAdapter;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.WalletUtils;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.wallet.MyWalletActivity;

import unnamed.EarnCreditClickListener2;

public class ForumCategoryFragment extends BaseTabFragment implements View.OnClickListener {

    private TextView creditCountView;

    /**
     * These references are set only when the menu is inflated in onCreateOptionsMenu and are
     * released in onDestroy.
     */
    private View earnCreditActionView = null;
    private Menu optionsMenu = null;
    private MenuItem earnCreditItem = null;

    private View.OnClickListener earnCreditClickListener = new EarnCreditClickListener2(this);

    private View categoryZeroView;
    private View indiaCategoryView;
    private View selfCategoryView;
    private View dalmemexIndiaView;
    private View noticeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bundle = getArguments();
        if (null != bundle) {
            // mTitle is applied to the screen title in onCreateOptionsMenu.
            mTitle = bundle.getString("TITLE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forum_category_layout, null);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Horizontal padding is one sixth of the screen width on each side; on a 1080 px wide
        // screen that is 180 px left and right, leaving 720 px for the row content.
        int padding = metrics.widthPixels / 6;
        // 10 dp converted to pixels, for example 30 px at a density of 3.
        int verticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        View row = view.findViewById(R.id.category_zero);
        row.setPadding(padding, verticalPadding, padding, verticalPadding);
        row.setOnClickListener(this);
        categoryZeroView = row;

        row = view.findViewById(R.id.india_category);
        row.setBackgroundResource(R.drawable.forum_section_background_2);
        ImageView rowImage = (ImageView) row.findViewById(R.id.thumbnail);
        rowImage.setImageResource(R.drawable.india_map);
        ViewGroup.LayoutParams params = rowImage.getLayoutParams();
        // WRAP_CONTENT lets the map image keep its own size instead of the layout's thumbnail
        // size.
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        rowImage.setLayoutParams(params);
        ((TextView) row.findViewById(R.id.first)).setText(R.string.india_category);
        row.setOnClickListener(this);
        indiaCategoryView = row;

        row = view.findViewById(R.id.self_category);
        row.setBackgroundResource(R.drawable.forum_section_background_3);
        ForumsMainAdapter.loadSelfUserIcon((ImageView) row.findViewById(R.id.thumbnail), getActivity());
        ((TextView) row.findViewById(R.id.first)).setText(R.string.self_category);
        row.setOnClickListener(this);
        selfCategoryView = row;

        dalmemexIndiaView = view.findViewById(R.id.dalmemex_india);
        noticeView = view.findViewById(R.id.category_notice);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Visibility is recomputed on each resume, so a change in country or login shows up when
        // the user returns. Example: logged in but not in India shows the self row and the notice,
        // and hides the India row and the India banner.
        boolean isInIndia = CountryUtils.isIndia(getActivity());
        boolean loggedIn = !TextUtils.isEmpty(ForumsBaseActivity.getDalmemexId());

        indiaCategoryView.setVisibility(isInIndia ? View.VISIBLE : View.GONE);

        selfCategoryView.setVisibility(loggedIn ? View.VISIBLE : View.GONE);

        dalmemexIndiaView.setVisibility(loggedIn && isInIndia ? View.VISIBLE : View.GONE);

        // The notice is hidden only when neither case applies.
        noticeView.setVisibility(loggedIn || isInIndia ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The title is passed through arguments so that it is available again when the fragment is
     * recreated.
     */
    public static Fragment newInstance(String title) {
        Bundle b = new Bundle();
        b.putString("TITLE", title);

        ForumCategoryFragment fragment = new ForumCategoryFragment();
        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The row ids map to categories 0, 1 and 2 in ForumsMainPage.
            case R.id.category_zero:
                openCategory(0);
                break;
            case R.id.india_category:
                openCategory(1);
                break;
            case R.id.self_category:
                openCategory(2);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        setTitle(mTitle);
        // The menu is cleared first so that items from another tab do not stay on screen.
        menu.clear();
        if (CountryUtils.isIndia(getActivity())

                || !(AccountsUtils.getEnabledVisibleIndiaPhoneNums(getActivity()).isEmpty())) {
            // optionsMenu and earnCreditItem are assigned only in this branch, so otherwise they
            // keep whatever value they had before.
            optionsMenu = menu;
            inflater.inflate(R.menu.forum_actionbar_menu, menu);
            earnCreditItem = menu.findItem(R.id.menucredittracker);
            if (earnCreditItem != null) {
                earnCreditActionView = earnCreditItem.getActionView();
                creditCountView = (TextView) earnCreditActionView.findViewById(R.id.credit_count);
                // Taps on the custom action view go to this listener rather than to
                // onOptionsItemSelected.
                earnCreditActionView.setOnClickListener(earnCreditClickListener);
                TabFragmentActivity tabFragmentActivity = getTabActivity();
                // getTabActivity may return null, in which case the credit count is not shown.
                if (tabFragmentActivity != null) {
                    tabFragmentActivity.refreshEarnCreditCount(creditCountView, earnCreditItem);
                }
            }
        }
        ActionBar actionBar = getActionBarActivity().getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        ((TabFragmentActivity) getActivity()).getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        optionsMenu = null;
        creditCountView = null;
        // The listener is removed before the reference is dropped so the view no longer points
        // back to this fragment.
        if (earnCreditActionView != null) {
            earnCreditActionView.setOnClickListener(null);
            earnCreditActionView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menucredittracker:
                TabFragmentActivity tabFragmentActivity = getTabActivity();
                if (tabFragmentActivity != null) {
                    WalletUtils.handleEarnCreditOnClick(getActivity(), tabFragmentActivity.getEarnCreditCount());
                }
                break;
            case R.id.menutransactionhistory: {
                // The application context is used to start the wallet screen.
                Intent transactionHistoryIntent = new Intent(getActivity().getApplicationContext(), MyWalletActivity.class);
                startActivity(transactionHistoryIntent);
                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static accessors that give code outside this class the menu references, which are null until
     * a menu is inflated and after onDestroy.
     */
    public static Menu getOptionsMenu(ForumCategoryFragment user) {
        return user.optionsMenu;
    }

    public static MenuItem getEarnCreditItem(ForumCategoryFragment user) {
        return user.earnCreditItem;
    }

    private void openCategory(int category) {
        Intent startForum = new Intent(getActivity(), ForumsMainPage.class);
        startForum.putExtra("EXTRA_CATEGORY", category);
        startActivity(startForum);
    }

    /**
     * This screen makes no permission requests and has nothing to refresh, so these callbacks do
     * nothing.
     */
    @Override
    public void onRequestPermissionGranted(int requestCode, int requestAction) {
    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int requestAction) {
    }

    @Override
    public void onRefreshUI(boolean refresh) {
    }
}
