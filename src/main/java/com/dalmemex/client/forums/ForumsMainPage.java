/*
 * Shows forum topic lists in an action-bar activity, one list at a time. A spinner in the action
 * bar picks the list and a pager picks the general-list variant. Topic pages are requested through
 * http* calls inherited from ForumsBaseActivity, and the answers return through onServerResponse.
 * handleServerResponse parses each answer into the shared ForumsMainAdapter and updates the paging
 * flags nextPage, loading and atEnd, the tips overlay, the new-post button and the filter bar.
 * Listener classes kept outside this class reach the private state only through the static
 * accessors, so they share these same fields. The chosen school and general-list variant are kept
 * in default shared preferences between runs.
 */
package com.dalmemex.client.forums;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.astuetz.PagerSlidingTabStrip;
import com.dalmemex.client.app.fragment.dialog.ForumTopicDialogFragment;
import com.dalmemex.client.R;
import com.dalmemex.client.app.fragment.dialog.ImageDialogFragment;
import com.dalmemex.client.forums.data.ForumGetTopicResponse;
import com.dalmemex.client.forums.data.ForumGetTopicsResponse;
import com.dalmemex.client.forums.data.ForumNext;
import com.dalmemex.client.forums.data.ForumPutStarResponse;
import com.dalmemex.client.forums.data.ForumRefs;
import com.dalmemex.client.forums.data.ForumSchool;
import com.dalmemex.client.forums.data.ForumStar;
import com.dalmemex.client.forums.data.ForumTopic;
import com.dalmemex.client.forums.data.ForumUser;
import com.dalmemex.client.forums.data.PosterComment;
import com.dalmemex.client.forums.data.PosterTopic;
import com.dalmemex.client.widget.ForumsMainAdapter;
import com.dalmemex.client.widget.callback.DalmemexRecyclerViewInterFace;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.WalletUtils;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyDateUtils;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import unnamed.CreditClickListener;
import unnamed.PostButtonAnimListener;
import unnamed.ForumsScrollListener;
import unnamed.ForumsTouchListener;
import unnamed.ForumsRefreshListener;
import unnamed.ForumsSpinnerListener;
import unnamed.ForumsPagerAdapter;
import unnamed.ForumsPageChangeListener;
import unnamed.LoadTabRunnable;
import unnamed.TopicDialogDismissListener;

public class ForumsMainPage extends ForumsBaseActivity implements DalmemexRecyclerViewInterFace.OnItemClickListener {
    public final String                           TAG                 = "ForumsMainPage";

    /**
     * Weak references to the open image and new-topic dialogs, so that late server answers can
     * update them without holding a dismissed dialog alive; each use checks for null and isShowing
     * first.
     */
    private WeakReference<ImageDialogFragment>    imageDialogRef      = null;
    private WeakReference<ForumTopicDialogFragment> topicDialogRef    = null;

    private View                                  tipsLayout;
    /**
     * Holds the new-post button only while it is visible; setNewPostVisible sets it back to null
     * on hide, which makes animateFooter do nothing.
     */
    private View                                  footerButton        = null;
    private View                                  filterBar           = null; 

    private PagerSlidingTabStrip                  tabStrip;
    private ViewPager                             viewPager;
    private SwipeRefreshLayout                    swipeRefresh;
    private RecyclerView                          recyclerView;
    private ForumsMainAdapter                     adapter;
    private LinearLayoutManager                   layoutManager;
    private Spinner                               schoolSpinner;

    /**
     * Cached profile of the signed-in user, filled by the user-info answer and passed into each
     * new-topic dialog; null until that answer arrives and after resetState.
     */
    private ForumUser                             userInfo;
    private Menu                                  menu                = null;
    private MenuItem                              walletMenuItem      = null;
    private View                                  walletActionView    = null;
    private TextView                              creditCountText;
    /**
     * Click handler for the earn-credit action view, attached only when that menu item is inflated
     * in onCreateOptionsMenu.
     */
    private View.OnClickListener                  walletClickListener = new CreditClickListener(this);
    

    /**
     * Request codes for startActivityForResult; onActivityResult hands any other code to an open
     * new-topic dialog.
     */
    private final int                             requestPlayVideo    = 100;
    private final int                             requestComment      = 101;
    private final int                             requestSchool       = 102;

    /**
     * Tip states for showTips. Negative values are errors, and handleServerResponse shows the
     * new-post button only for states at or above statusHidden, so it is hidden on -3 and -2 and
     * shown for 0 and 1.
     */
    private final int                             statusNoNetwork     = -3;
    private final int                             statusServerError   = -2;
    private final int                             statusContentEmpty  = -1;
    private final int                             statusHidden        = 0;
    private final int                             statusEmpty         = 1;

    /**
     * Tab indexes that currentTab is compared with, next to the tab-type constants that it is also
     * switched on.
     */
    private final int                             tabIndexFirst       = 0;
    private final int                             tabIndexSecond      = 1;

    /**
     * Cursor for the next page as returned by parseTopicsResponse; null means there is nothing
     * more to fetch, and a failed request leaves it unchanged.
     */
    private ForumNext                             nextPage;
    private ForumSchool                           school;
    /**
     * Filled by resetState. This one maps a spinner position to a tab type and holds only the tabs
     * that are offered.
     */
    private HashMap<Integer, Integer>             tabTypeByPosition;
    /**
     * Tab type to spinner position, used in onResume to select the spinner entry for a category
     * passed in the intent.
     */
    private HashMap<Integer, Integer>             tabPositionMap;
    /**
     * Request id to tab type, with all three entries kept even for hidden tabs, so an answer can
     * be matched to the tab that asked for it.
     */
    private HashMap<Integer, Integer>             tabIdMap;
    /**
     * Start id of the last page request as recorded by the listeners; resetState sets it to -1 so
     * that no start id matches it.
     */
    private int                                   lastFetchedStartId;
    /**
     * True from fetchNextPage until the list answer is handled; item clicks are ignored while it
     * is set.
     */
    private boolean                               loading;
    /**
     * Set when a fetch starts at id 0, i.e. a reload from the top. parseTopicsResponse then
     * replaces the list instead of appending, and the flag is cleared again once the answer is
     * handled.
     */
    private boolean                               atEnd;
    /**
     * Set to -1 in resetState and to the shown tab by the listeners.
     */
    private int                                   currentTab;

    /**
     * Variant of the general list: fetchNextPage requests hot topics when this is 0 and the plain
     * general list otherwise.
     */
    private int                                   generalType;
    /**
     * Marks generalType as changed, so the next first-tab list answer writes it to preferences
     * once and clears the flag.
     */
    private boolean                               generalTypeDirty;

    /** General, School, My topics */
    final int[]                                   tabTypes            = {GENERAL_TOPICS, SCHOOL_TOPICS, MY_TOPICS};

    /**
     * Each listener gets this activity and works on it through the static accessors below.
     */
    private RecyclerView.OnScrollListener         scrollListener      = new ForumsScrollListener(this);
    private View.OnTouchListener                  touchListener       = new ForumsTouchListener(this);
    private SwipeRefreshLayout.OnRefreshListener  refreshListener     = new ForumsRefreshListener(this);
    private AdapterView.OnItemSelectedListener    spinnerListener     = new ForumsSpinnerListener(this);
    private PagerAdapter                          pagerAdapter        = new ForumsPagerAdapter(this);
    private ViewPager.OnPageChangeListener        pageChangeListener  = new ForumsPageChangeListener(this);

    // Accessors used by the listener classes
    public static int setLastFetchedStartId(ForumsMainPage page, int startId)
    {
        // Each setter here returns the value it stored, so a caller can use it where an assignment
        // expression would stand.
        page.lastFetchedStartId = startId;
        return startId;
    }

    public static Menu getMenu(ForumsMainPage page)
    {
        return page.menu;
    }

    public static WeakReference setTopicDialogRef(ForumsMainPage page, WeakReference ref)
    {
        page.topicDialogRef = ref;
        return ref;
    }

    public static void callFetchNextPage(ForumsMainPage page, ForumNext next)
    {
        page.fetchNextPage(next);
    }

    public static void callAnimateFooter(ForumsMainPage page, boolean enable)
    {
        page.animateFooter(enable);
    }

    public static MenuItem getWalletMenuItem(ForumsMainPage page)
    {
        return page.walletMenuItem;
    }

    public static void callRefreshTab(ForumsMainPage page, int position)
    {
        page.refreshTab(position);
    }

    public static void callSetFilterBarVisible(ForumsMainPage page, boolean visible)
    {
        page.setFilterBarVisible(visible);
    }

    public static int setGeneralType(ForumsMainPage page, int type)
    {
        page.generalType = type;
        return type;
    }

    public static ForumsMainAdapter getAdapter(ForumsMainPage page)
    {
        return page.adapter;
    }

    public static boolean setGeneralTypeDirty(ForumsMainPage page, boolean dirty)
    {
        page.generalTypeDirty = dirty;
        return dirty;
    }

    public static int setCurrentTab(ForumsMainPage page, int tab)
    {
        page.currentTab = tab;
        return tab;
    }

    public static ForumNext getNextPage(ForumsMainPage page)
    {
        return page.nextPage;
    }

    public static void callSetNewPostVisible(ForumsMainPage page, boolean visible)
    {
        page.setNewPostVisible(visible);
    }

    public static LinearLayoutManager getLayoutManager(ForumsMainPage page)
    {
        return page.layoutManager;
    }

    public static void callShowTips(ForumsMainPage page, int status)
    {
        page.showTips(status);
    }

    public static boolean isLoading(ForumsMainPage page)
    {
        return page.loading;
    }

    public static int getCurrentTab(ForumsMainPage page)
    {
        return page.currentTab;
    }

    public static int getLastFetchedStartId(ForumsMainPage page)
    {
        return page.lastFetchedStartId;
    }

    public static boolean isAtEnd(ForumsMainPage page)
    {
        return page.atEnd;
    }

    public static SwipeRefreshLayout getSwipeRefresh(ForumsMainPage page)
    {
        return page.swipeRefresh;
    }

    public static HashMap getTabTypeByPosition(ForumsMainPage page)
    {
        return page.tabTypeByPosition;
    }

    public static ViewPager.OnPageChangeListener getPageChangeListener(ForumsMainPage page)
    {
        return page.pageChangeListener;
    }

    public static PagerSlidingTabStrip getTabStrip(ForumsMainPage page)
    {
        return page.tabStrip;
    }

    public static RecyclerView getRecyclerView(ForumsMainPage page)
    {
        return page.recyclerView;
    }

    public static ForumSchool getSchool(ForumsMainPage page)
    {
        return page.school;
    }

    public static View getFooterButton(ForumsMainPage page)
    {
        return page.footerButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forums_mainpage);

        ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ActionBar.LayoutParams actionBarParam = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                                                                           ActionBar.LayoutParams.MATCH_PARENT);
        // The custom view holds the school spinner. It is found in this view rather than through
        // findViewById, because it lives in the action bar and not in the content layout.
        View actionBarView = inflater.inflate(R.layout.forums_mainpage_tablayout, null);
        actionBar.setTitle(null);
        actionBar.setCustomView(actionBarView, actionBarParam);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        tipsLayout    = findViewById(R.id.tipsLayout);
        filterBar     = findViewById(R.id.filterBar);

        tabStrip = (PagerSlidingTabStrip)findViewById(R.id.pagerTabStrip);
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);

        tabStrip.setViewPager(viewPager);

        recyclerView = (RecyclerView)findViewById(R.id.forumsList);
        // Fixed size lets RecyclerView skip re-measuring itself when rows are inserted or changed,
        // which happens often as pages append and likes update.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);  // disable animation when update data

        // The adapter reports row and sub-view taps back through onItemClick.
        adapter = new ForumsMainAdapter();
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);

        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
        // Pull-to-refresh reloads the list through the refresh listener; the touch listener is
        // attached to the same layout.
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.theme_primary));
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setOnTouchListener(touchListener);

        schoolSpinner = (Spinner)actionBarView.findViewById(R.id.schoolSpinner);
        ArrayAdapter spinnerAdapter = new ArrayAdapter<String>(this, R.layout.forum_spinner);
        spinnerAdapter.setDropDownViewResource(R.layout.forum_spinner_dropdown);
        // tabNames is indexed in tabTypes order. Entries are skipped with the same rules as in
        // resetState, so spinner position n names the tab that tabTypeByPosition holds at n. For
        // example, outside India and signed in, the spinner shows entries 0 and 2 at positions 0
        // and 1.
        String[] tabNames = getResources().getStringArray(R.array.forum_tabs);
        for (int i=0; i<tabTypes.length; i++)
        {
            if ((i == 1 && !mIsIndia) ||
                (i == 2 && !mIsSignedIn))
            {
                continue;
            }

            spinnerAdapter.add(tabNames[i]);
        }
        // With one entry there is nothing to switch, so the spinner is shown but cannot be opened.
        schoolSpinner.setEnabled(spinnerAdapter.getCount() > 1);           // disable schoolSpinner when there is only one choice
        schoolSpinner.setAdapter(spinnerAdapter);
        schoolSpinner.setOnItemSelectedListener(spinnerListener);
        
        // Builds the tab maps and empty paging state before any listener can fire.
        resetState();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Storing the new intent lets onResume, which runs after this, read its category extra.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the date helper on each resume, so relative times in rows use the current
        // context.
        MyDateUtils.update(getApplicationContext());

        Intent data = getIntent();
        if (data == null)
        {
            return;
        }

        // A category extra asks to open a given tab. Removing it and storing the intent back means
        // a later resume, such as one after returning from the comment page, does not reset the
        // list again.
        int category = data.getIntExtra(EXTRA_CATEGORY, -1);
        if (category != -1)
        {
            data.removeExtra(EXTRA_CATEGORY);    // prevent to process again
            setIntent(data);
            resetState();
            // Detaches the page-change listener before the pager is moved below, so restoring the
            // saved page does not act as a user page switch.
            tabStrip.setOnPageChangeListener(null);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Restores the school and general variant saved by earlier runs; -1, null and 0 are
            // the defaults when nothing was saved.
            school.id   = sp.getInt("com.dalmemex.forum.school_id", -1);
            school.name = sp.getString("com.dalmemex.forum.school_name", null);
            generalType = sp.getInt("com.dalmemex.forum.general_type", 0);
            viewPager.setCurrentItem(generalType);
            // Selecting the spinner entry for the category; tabPositionMap comes from the
            // resetState call just above.
            schoolSpinner.setSelection(tabPositionMap.get(category));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so that onActivityResult can retitle the school item after a school is first
        // chosen.
        this.menu = menu;

        if (CountryUtils.isIndia(this))
        {
            // The earn-credit entry is inflated only in India and only when no account is enabled,
            // so walletMenuItem and its action view stay null in every other case.
            if (AccountsUtils.getEnabledAccountUuids(this).isEmpty())
            {
                getSupportMenuInflater().inflate(R.menu.earn_credit_entry, this.menu);

                walletMenuItem = this.menu.findItem(R.id.earnCredit);
                if (walletMenuItem != null)
                {
                    walletActionView = walletMenuItem.getActionView();
                    creditCountText = (TextView)walletActionView.findViewById(R.id.credit_count);
                    walletActionView.setOnClickListener(walletClickListener);

                    WalletUtils.refreshEarnCreditCount(this, creditCountText, platformMenu.findItem(R.id.earnCredit));
                }
            }
        }

        getSupportMenuInflater().inflate(R.menu.forums_mainpage, this.menu);

        MenuItem invite = this.menu.findItem(R.id.menu_invite);
        // Invite is offered only in India and only while the second tab is shown.
        invite.setVisible(mIsIndia && currentTab == tabIndexSecond);

        MenuItem schoolPicker = this.menu.findItem(R.id.menu_school);
        // The school item reads as switch school once a valid school is stored, and as select
        // school before that.
        schoolPicker.setTitle(school.valid() ? R.string.slidemenu_switch_school : R.string.slidemenu_select_school);

        this.menu.findItem(R.id.menu_signin).setVisible(!mIsSignedIn);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        int id = item.getItemId();
        switch (id)
        {
            // Home and the side-menu item both act as back.
            case android.R.id.home:
            case R.id.slidemenu:
                onBackPressed();
                break;

            case R.id.earnCredit:
            case R.id.menu_signin:
                // Both entries lead to the login page and finish this activity, so the list is
                // built again when the user comes back.
                NavigationUtils.startLoginPageActivity(getApplicationContext(), 1);
                finish();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_school:
                // The school item is handled here and still passed on to super, whatever the id.
                openSchoolPicker();
                break;
            default:
                break;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Returns the activity to a no-tab-loaded state and rebuilds the three tab maps from the
     * current India and sign-in flags.
     */
    private void resetState()
    {
        userInfo           = null;
        nextPage           = null;
        lastFetchedStartId = -1;
        loading            = false;
        atEnd              = false;
        currentTab         = -1;   // no tab loaded yet
        generalTypeDirty   = false;
        school             = new ForumSchool();

        tabTypeByPosition  = new HashMap<>();
        tabPositionMap     = new HashMap<>();
        tabIdMap           = new HashMap<>();

        // Request ids of the topic lists, one per tab type
        int requestIds[] = {EVENT_HTTP_GET_GENERAL_TOPICS_RESULT, EVENT_HTTP_GET_SCHOOL_TOPICS_RESULT, EVENT_HTTP_GET_MY_TOPICS_RESULT};
        // Next free spinner position; it advances only for tabs that are offered, so positions
        // stay contiguous.
        int index = 0;
        for (int i=0; i<tabTypes.length; i++)
        {
            // Stored before the skip test, so answers for a hidden tab can still be looked up,
            // even though they will not match currentTab.
            tabIdMap.put(requestIds[i], tabTypes[i]);     // request id -> tab type

            // The school tab needs India and the my-topics tab needs sign-in. For example, in
            // India while signed out the map holds only positions 0 and 1.
            if (!mIsIndia && i == 1 || !mIsSignedIn && i == 2)
            {
                continue;
            }

            tabTypeByPosition.put(index, tabTypes[i]);     // position -> tab type
            tabPositionMap.put(tabTypes[i], index++);   // tab type -> position
        }
    }


    /**
     * Handles the two buttons wired to this activity: the tips overlay action button and the
     * new-post button.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.actionButton:
                // On the school tab with no school chosen, the action button reads "select
                // school", so it opens the picker instead of retrying.
                if (currentTab == SCHOOL_TOPICS && !school.valid())
                {
                    openSchoolPicker();
                }
                else
                {
                    refreshTab(currentTab);
                }
                break;

            case R.id.fabNewPost:
                // Writing a topic needs a valid session; otherwise a login reminder is shown
                // instead of the dialog.
                if (!isDalmemexSessionValid())
                {
                    showLoginRemindDialog(this, getSupportFragmentManager());
                }
                else
                {
                    showTopicDialog();
                }
                break;
        }
    }

    /**
     * Starts the request for one page of the current tab and marks the list as loading. The answer
     * is handled later in handleServerResponse.
     */
    private void fetchNextPage(ForumNext next)
    {
        // A null cursor means start from the top. For example, fetchNextPage(null) sends start id
        // 0 and sets atEnd, so the answer replaces the whole list.
        int startId = (next == null) ? 0 : next.startId;
        loading = true;
        if (startId == 0)
        {
            atEnd = true;
        }

        switch (currentTab)
        {
            case GENERAL_TOPICS: // General
                if (generalType == 0)
                {
                    httpGetHotTopics(startId);
                }
                else
                {
                    httpGetGeneralTopics(startId);
                }
                break;

            case SCHOOL_TOPICS:
                httpGetSchoolTopics(school.id, startId);
                break;

            case MY_TOPICS:
                httpGetMyTopics(startId);
                break;
        }
    }


    /**
     * Parses the answer to a single-topic request into one row model. It records every referenced
     * user in the adapter and marks the topic liked when its id is among the stars returned.
     * Returns null when parsing fails or the answer holds no topic.
     */
    private PosterTopic parseTopicResponse(String json) {
        ForumGetTopicResponse parsedRsp = parseForumJson(json, ForumGetTopicResponse.class);
        if (parsedRsp != null)
        {
            // Ids of topics the current user has starred, gathered from the refs so that each
            // row's like state can be set.
            HashSet<Object> likedTopics   = new HashSet<>();
            ForumRefs refs          = parsedRsp.refs;
            if (refs != null)
            {
                ForumUser[] refUsers = refs.users;
                if (refUsers != null)
                {
                    for (ForumUser refUser : refUsers)
                    {
                        adapter.setForumRefsUser(refUser);
                    }
                }

                ForumStar[] topicStars = refs.stars;
                if (topicStars != null)
                {
                    for (ForumStar star : topicStars)
                    {
                        likedTopics.add(star.forumTopicId);
                    }
                }
            }

            ForumTopic topic = parsedRsp.data;
            if (topic != null)
            {
                PosterTopic posterTopic = new PosterTopic(topic);
                posterTopic.bLike = likedTopics.contains(posterTopic.id);

                return posterTopic;
            }
        }

        return null;
    }

    /**
     * Parses one page of a topic list into rows and either replaces the adapter data (on a reload
     * from the top) or appends to it. Returns the cursor for the following page, or null when
     * paging should stop.
     */
    private ForumNext parseTopicsResponse(String json)
    {
        final int     posIncrement    = 1;    // adapter position offset
        ForumNext     next            = null;
        boolean       noMoreData      = false;
        List<PosterTopic> topicList   = new ArrayList<>();
        ForumGetTopicsResponse parsedRsp = parseForumJson(json, ForumGetTopicsResponse.class);
        if (parsedRsp != null)
        {
            HashSet<Object> likedTopics   = new HashSet<>();
            ForumRefs refs          = parsedRsp.refs;
            if (refs != null)
            {
                ForumUser[] refUsers = refs.users;
                if (refUsers != null)
                {
                    for (ForumUser refUser : refUsers)
                    {
                        adapter.setForumRefsUser(refUser);
                    }
                }

                ForumStar[] topicStars = refs.stars;
                if (topicStars != null)
                {
                    for (ForumStar star : topicStars)
                    {
                        likedTopics.add(star.forumTopicId);
                    }
                }
            }

            ForumTopic[] topics = parsedRsp.data;
            if (topics != null)
            {
                for (ForumTopic topic : topics)
                {
                    PosterTopic posterTopic = new PosterTopic(topic);
                    posterTopic.bLike = likedTopics.contains(posterTopic.id);
                    topicList.add(posterTopic);
                }
            }
            // The server's cursor is kept only when parsing succeeded; otherwise next stays null.
            next = parsedRsp.next;
        }

        int totalSize = topicList.size();
        // A reload scrolls to the top before swapping the data, so the view does not stay at an
        // offset that no longer exists.
        if (totalSize > 0)
        {
            if (atEnd)
            {
                layoutManager.scrollToPosition(0);
                adapter.setDataset(topicList);
                adapter.notifyDataSetChanged();
            }
            else
            {
                // Appended rows are reported starting one past the current data count. For
                // example, with 20 topics present and 10 received, positions 21 to 30 are
                // announced.
                int curContentSize = adapter.getDataCount();
                adapter.appendDataset(topicList);
                adapter.notifyItemRangeInserted(curContentSize + posIncrement, totalSize);
            }

            // A last topic with id 1 is treated as the end of the list.
            noMoreData = (topicList.get(totalSize-1).id == 1);  // check last forum id == 1
        }
        else
        {
            // An empty reload clears the list, while an empty appended page leaves the shown rows
            // in place; both stop paging.
            if (atEnd)
            {
                adapter.setDataset(null);
                adapter.notifyDataSetChanged();
            }

            noMoreData = true;
        }

        Log.d(TAG, "added=" + totalSize + " total=" + adapter.getItemCount());

        // Paging stops (null) when the server's cursor points back to id 0 or noMoreData was set.
        // Otherwise its cursor is returned for the next fetchNextPage.
        return (next != null && next.startId == 0) || noMoreData ? null : next;
    }

    @Override
    public void onItemClick(View view, int position)
    {
        // Taps during a load are ignored, since the rows may be replaced or shifted by the answer.
        if (loading)
        {
            Log.d(TAG, "onItemClick() loading");
            return;
        }

        int viewId = view.getId();

        Log.i(TAG, "onItemClick() position: " + position);

        PosterTopic topic = adapter.getDataByPosition(position);
        if (topic == null)
        {
            Log.d(TAG, "onItemClick() topic is null");
            return;
        }

        switch (viewId)
        {
            case R.id.communityInviteButton:
            case R.id.communityEntryPortraitImage:
                // The tapped view carries the user to invite as its tag.
                showInviteDialog(this, getSupportFragmentManager(), (ForumUser)view.getTag());
                break;

            case R.id.team_profile_like_layout:
            {
                Log.i(TAG, "R.id.layoutLike");
                // Liking needs a session. The view is disabled before the request, so repeated
                // taps cannot send a second star change; handleServerResponse enables it again
                // when the answer arrives.
                if (!isDalmemexSessionValid())
                {
                    showLoginRemindDialog(this, getSupportFragmentManager());
                }
                else if (view.isEnabled())
                {
                    Log.d(TAG, "Disable like button");
                    view.setEnabled(false);
                    // Sends the opposite of the current like state: star if not liked, unstar if
                    // liked.
                    boolean star = !topic.bLike;
                    likeForum(star, topic.id);
                }
            }
                break;

            case R.id.postContentUrl:
                Log.i(TAG, "R.id.postContentUrl");
                break;

            case R.id.postContentImage:
            case R.id.postContentImageLayout:
            {
                Log.i(TAG, "R.id.postContentImageLayout");
                if (!isDalmemexSessionValid())
                {
                    showLoginRemindDialog(this, getSupportFragmentManager());
                }
                else
                {
                    // Builds a comment-shaped summary of the topic for the image viewer. Its id is
                    // the adapter position, not a server id; the body is the title, or the
                    // description when there is no title.
                    ArrayList<ForumTopic.Content> imgResList = topic.getResourcesByType(ForumTopic.Content.TYPE_IMAGE);
                    PosterComment comment = new PosterComment();
                    comment.forumId   = topic.id;
                    comment.id        = position;
                    comment.userId     = topic.userId;
                    comment.body       = TextUtils.isEmpty(topic.title) ? topic.description : topic.title;
                    comment.bLike      = topic.bLike;
                    comment.poster     = adapter.getUserById(topic.userId);
                    comment.countLike  = topic.starCount;
                    comment.countComment = topic.commentCount;

                    // The last argument is 0 when the image itself was tapped and 1 when its
                    // surrounding layout was tapped.
                    ImageDialogFragment dialog = ImageDialogFragment.newInstance(
                            imgResList,
                            comment,
                            (viewId == R.id.postContentImage) ? 0 : 1);
                    dialog.show(getSupportFragmentManager(), dialog.getClass().getName());
                    imageDialogRef = new WeakReference<ImageDialogFragment>(dialog);
                }

                break;
            }

            case R.id.postContentVideoThumnail:
            {
                Log.d(TAG, "R.id.postContentVideoThumnail");
                String strUrl = topic.getFirstYoutube();
                Log.d("onVideoClick", "url: " + strUrl);
                if (!TextUtils.isEmpty(strUrl))
                {
                    try
                    {
                        // Opens the first YouTube link with any app that handles ACTION_VIEW. A
                        // failure to start, such as no handling app, is only logged.
                        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)), requestPlayVideo);
                    }
                    catch (Exception e)
                    {
                        Log.d("onVideoClick", e.getMessage());
                    }
                }
            }
                break;

            default:
                // Any other tap on a row opens its comment page, after the same session check.
                if (!isDalmemexSessionValid())
                {
                    showLoginRemindDialog(this, getSupportFragmentManager());
                }
                else
                {
                    goCommentPage(position);
                }
                break;
        }
    }

    /**
     * Opens the comment page for the row at position, passing the topic with its poster attached
     * as JSON. The edited topic comes back through onActivityResult under requestComment.
     */
    public void goCommentPage(int position)
    {
        PosterTopic topic = adapter.getDataByPosition(position);
        Intent commentIntent = new Intent(this, ForumsCommentPage.class);
        topic.usrInfo = adapter.getUserById(topic.userId);
        String json = topic.toJson();
        Log.d(TAG, "toJson():" + json);
        commentIntent.putExtra(ForumsCommentPage.EXTRA_FORUM_DETAIL, json);
        startActivityForResult(commentIntent, requestComment);
    }

    /**
     * Loads the given tab by posting LoadTabRunnable on the refresh layout's queue, so the load
     * runs on the UI thread after the current event returns.
     */
    private void refreshTab(int position)
    {
        swipeRefresh.post(new LoadTabRunnable(this, position));
    }

    private void showTopicDialog()
    {
        // userInfo may still be null here if the user-info answer has not come back; that answer
        // later fills the open dialog through refreshUserInfo.
        final ForumTopicDialogFragment dialog = ForumTopicDialogFragment.newInstance(userInfo, currentTab);
        dialog.setOnDismissListener(new TopicDialogDismissListener(this));
        dialog.show(getSupportFragmentManager(), dialog.getClass().getName());
        topicDialogRef = new WeakReference<ForumTopicDialogFragment>(dialog);
    }

    /**
     * Shows or hides the overlay that covers the list with an image, a message and an action
     * button. The status is one of the status* constants, and the look also depends on currentTab,
     * which indexes the three per-tab arrays below.
     */
    private void showTips(int status)
    {
        if (tipsLayout == null)
        {
            return;
        }

        if (status == statusHidden)
        {
            tipsLayout.setVisibility(View.GONE);
        }
        else
        {
            int tab = currentTab;

            ImageView tipsImage  = (ImageView)tipsLayout.findViewById(R.id.errorTipsImg);
            TextView  tipsText   = (TextView)tipsLayout.findViewById(R.id.errorTipsText);
            Button    button     = (Button)tipsLayout.findViewById(R.id.actionButton);

            int[]     backgroundIds = {R.drawable.main_school, R.drawable.main_writing, R.drawable.sticker};
            // Per-tab defaults: the image and button text are picked by tab, and the cases below
            // override them. For example, with no network the image becomes the no-connection
            // picture and the button reads retry.
            int       imageRes     = (new int[]{R.drawable.empty_list_img_title, R.drawable.empty_school_img, R.drawable.empty_list_img_article})[tab];
            int       textColor    = getResources().getColor(R.color.first_layer_brown);
            int       buttonTextId = (new int[]{R.string.retry_label, R.string.slidemenu_select_school, R.string.retry_label})[tab];
            int       backgroundRes;
            CharSequence tipsStr;

            switch (status)
            {
                case statusNoNetwork:
                    backgroundRes = backgroundIds[tab];
                    imageRes = R.drawable.network_not_connected;
                    textColor = getResources().getColor(R.color.text_color_white);
                    tipsStr = buildTipText(null, getString(R.string.no_connectivity));
                    buttonTextId = R.string.retry_label;
                    break;

                case statusContentEmpty:
                    backgroundRes = R.drawable.main_writing;
                    textColor = getResources().getColor(R.color.text_color_white);
                    tipsStr = buildTipText(null, getString(R.string.content_empty_tips));
                    break;

                // An empty list shows a tab-specific message on the plain background.
                case statusEmpty:
                    switch (tab)
                    {
                        case tabIndexSecond:
                            imageRes = R.drawable.empty_list_img_title;
                            tipsStr = buildTipText(getString(R.string.forum_topic_empty1) + "\n"
                                                       + getString(R.string.school_not_selected_tips1), getString(R.string.school_country_list));
                            backgroundRes = -1;
                            break;

                        case MY_TOPICS: // My topics
                            tipsStr = buildTipText(getString(R.string.forum_my_topic_empty1), getString(R.string.forum_my_topic_empty2));
                            backgroundRes = -1;
                            break;

                        default:
                            tipsStr = buildTipText(null, getString(R.string.forum_topic_empty1));
                            backgroundRes = -1;
                            break;
                    }
                    break;

                // statusServerError and any other value fall here: a loading-error text with a
                // retry button.
                default:
                    tipsStr = buildTipText(null, getString(R.string.forum_loading_error));
                    buttonTextId = R.string.retry_label;
                    backgroundRes = -1;
                    break;
            }

            tipsImage.setImageResource(imageRes);
            tipsText.setText(tipsStr == null ? "" : tipsStr);
            tipsText.setTextColor(textColor);
            button.setText(buttonTextId);
            button.setTextColor(textColor);
            // INVISIBLE rather than GONE keeps the button's space, so the message does not shift
            // when the button is hidden for an empty list.
            button.setVisibility((status == statusEmpty) ? View.INVISIBLE : View.VISIBLE);

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            ViewGroup.LayoutParams param = button.getLayoutParams();
            // The button is sized to two thirds of the screen width; on a 1080-pixel-wide screen
            // that is 720 pixels.
            param.width = metrics.widthPixels * 2 / 3;
            button.setLayoutParams(param);

            // no background image: use the plain content background color
            if (backgroundRes == -1)
            {
                tipsLayout.setBackgroundColor(getResources().getColor(R.color.content_background));
            }
            else
            {
                tipsLayout.setBackgroundResource(backgroundRes);
            }

            tipsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Joins an optional title and message with a newline; only the title is styled, in bold at 23
     * dp. With both empty the result is an empty string.
     */
    private SpannableString buildTipText(String title, String message)
    {
        boolean hasTitle = !TextUtils.isEmpty(title);
        boolean hasMessage = !TextUtils.isEmpty(message);
        SpannableString text = new SpannableString("");

        if (hasTitle && hasMessage)
        {
            text = new SpannableString(title + '\n' + message);
            int firstPartStrLen = title.length();
            // 23 dp is turned into pixels for the span; at density 2.0 this gives 46 pixels.
            int fontSizeTitle   = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 23, getResources().getDisplayMetrics());
            StyleSpan bold      = new StyleSpan(Typeface.BOLD);
            // The spans cover only the title's characters, from 0 up to the newline, so the
            // message keeps the TextView's own style.
            text.setSpan(bold, 0, firstPartStrLen, 0);
            TextAppearanceSpan textSize = new TextAppearanceSpan(null, Typeface.NORMAL, fontSizeTitle, null, null);
            text.setSpan(textSize, 0, firstPartStrLen, 0);
        }
        else if (hasTitle && !hasMessage)
        {
            text = new SpannableString(title);
        }
        else if (!hasTitle && hasMessage)
        {
            text = new SpannableString(message);
        }

        return text;
    }
    
    /**
     * The picked school returns to onActivityResult under requestSchool.
     */
    private void openSchoolPicker()
    {
        startActivityForResult(new Intent(this, ForumSchoolListActivity.class), requestSchool);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case requestPlayVideo:
            {
                Log.d(TAG, "onActivityResult:Play video returned");
                break;
            }

            case requestComment:
            {
                Log.d(TAG, "onActivityResult:comment back");
                // The comment page sends back the topic as JSON. The row is updated from it at
                // once, and the topic is then fetched again so that the row gets the server's
                // counts.
                if (data != null && adapter != null)
                {
                    String jsonStr = data.getStringExtra(ForumsCommentPage.EXTRA_FORUM_DETAIL);
                    Log.d(TAG, "intent not null: " + jsonStr);
                    PosterTopic mtopic = parseForumJson(jsonStr, PosterTopic.class);
                    if (mtopic != null)
                    {
                        int seletedPosition = adapter.setDataByForumPost(mtopic);
                        if (seletedPosition != -1)
                        {
                            adapter.notifyItemChanged(seletedPosition);
                        }

                        httpGetTopic(mtopic.id);
                    }
                }

                break;
            }

            case requestSchool:
            {
                // A cancelled picker, or an invalid school, leaves the current school and list
                // unchanged.
                if (resultCode == RESULT_OK)
                {
                    String schoolJson = data.getStringExtra(ForumSchoolListActivity.EXTRA_SCHOOL);
                    if (!TextUtils.isEmpty(schoolJson))
                    {
                        ForumSchool selectedSchool = parseForumJson(schoolJson, ForumSchool.class);
                        if (selectedSchool != null && selectedSchool.valid())
                        {
                            // The first valid school turns the menu title from select to switch;
                            // later changes keep that title.
                            if (!school.valid() && menu != null) 
                            {
                                menu.findItem(R.id.menu_school).setTitle(R.string.slidemenu_switch_school);
                            }

                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            // Saved under the same keys that onResume reads, then the school tab
                            // is reloaded for the new school.
                            sp.edit().putInt("com.dalmemex.forum.school_id", selectedSchool.id).putString("com.dalmemex.forum.school_name", selectedSchool.name).apply();
                            school = selectedSchool;
                            refreshTab(tabIndexSecond);
                        }
                    }

                }
                break;
            }

            default:
                 // Results for request codes this activity does not use are handed to the open
                 // new-topic dialog, if one is still showing.
                 if (topicDialogRef != null)
                 {
                     ForumTopicDialogFragment topicDialog = topicDialogRef.get();
                     if (topicDialog != null && topicDialog.isShowing())
                     {
                         topicDialog.onActivityResult(requestCode, resultCode, data);
                     }
                 }
                break;
        }
    }

    /**
     * Fades the new-post button in or out and records the state in its enabled flag. Calls that
     * ask for the state it already has, or come when no button is shown, do nothing.
     */
    private void animateFooter(boolean enable)
    {
        View footer = footerButton;

        if (footer == null || enable == footer.isEnabled())
        {
            return;
        }
        float alpha = enable ? 1.0f : 0.4f;
        float endAlpha = enable ? 0.4f : 1.0f;

        footer.setEnabled(enable);
        // The fade targets alpha; endAlpha, the opposite value, is handed to the animation
        // listener.
        footer.animate().alpha(alpha).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new PostButtonAnimListener(this, endAlpha));
    }


    /**
     * Looks the button up again on each call. While hidden, footerButton is null, which
     * animateFooter treats as no button.
     */
    private void setNewPostVisible(boolean visible)
    {
        if (visible)
        {
            footerButton = findViewById(R.id.fabNewPost);
            footerButton.setVisibility(View.VISIBLE);
        }
        else
        {
            footerButton = findViewById(R.id.fabNewPost);
            footerButton.setVisibility(View.GONE);
            footerButton = null;
        }
    }

    /**
     * Slides the filter bar in or out and uses its enabled flag to record which. The bar must
     * already be VISIBLE, so the call does nothing while it is GONE on tabs other than the first.
     */
    private void setFilterBarVisible(boolean visible)
    {
        View filter = filterBar;
        if (filter == null || (filter.getVisibility() != View.VISIBLE) || (visible == filter.isEnabled()))
        {
            return;
        }

        filter.setEnabled(visible);
        // Moving up by its own height places the bar just above its laid-out position, out of
        // view; 0 brings it back.
        filter.animate().translationY(visible ? 0 : -filter.getHeight()).setInterpolator(new AccelerateDecelerateInterpolator());
    }

    @Override
    protected void onServerResponse(int requestCode, boolean success, int statusCode, String response)
    {
        super.onServerResponse(requestCode, success, statusCode, response);
        // While the activity is not running, the answer is dropped, but the loading flags are
        // still cleared. Otherwise loading would stay true, and later taps and fetches would be
        // refused after the user returns.
        if (mIsRunning)
        {
            handleServerResponse(requestCode, success, statusCode, response);
        }
        else
        {
            swipeRefresh.setRefreshing(false);
            loading        = false;
            atEnd          = false;
        }
    }

    /**
     * Sends each server answer to the part of the screen it belongs to: topic lists, single
     * topics, new posts, likes and user info.
     */
    private void handleServerResponse(int requestCode, boolean success, int statusCode, String response)
    {
        switch (requestCode)
        {
            case EVENT_HTTP_GET_GENERAL_TOPICS_RESULT:  // topic lists, one request id per tab
            case EVENT_HTTP_GET_SCHOOL_TOPICS_RESULT:
            case EVENT_HTTP_GET_MY_TOPICS_RESULT:
            {
                // tabIdMap turns the request id into its tab type. An answer for a tab other than
                // the one shown is dropped without touching the list or the loading flags.
                if (tabIdMap.get(requestCode) != currentTab)
                {
                    break;
                }
                if (success)
                {
                    nextPage = parseTopicsResponse(response);
                }

                // Tips depend on what is in the list after parsing. An empty success shows the
                // empty message. A failure with rows on screen keeps the rows and hides the tips,
                // and a failure with no rows tells a server error apart from no network.
                int topicCount = adapter.getDataCount();
                int tipsStatus = statusHidden;
                if (success)
                {
                    tipsStatus = (topicCount != 0) ? statusHidden : statusEmpty;
                }
                else
                {
                    if (topicCount == 0)
                    {
                        tipsStatus = Network.isConnected(this) ? statusServerError : statusNoNetwork;
                    }
                }
                showTips(tipsStatus);
                // Shown for statusHidden and statusEmpty, hidden for the two error states.
                setNewPostVisible(tipsStatus >= statusHidden);
                if (currentTab == tabIndexFirst)
                {
                    filterBar.setVisibility(View.VISIBLE);
                    // atEnd is still set on a reload at this point, so the filter bar slides in
                    // after a reload and out after an appended page.
                    setFilterBarVisible(atEnd);

                    if (generalTypeDirty)
                    {
                        generalTypeDirty = false;
                        Log.d(TAG, "save general type=" + generalType);

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        sp.edit().putInt("com.dalmemex.forum.general_type", generalType).apply();
                    }
                }
                else
                {
                    filterBar.setVisibility(View.GONE);
                }
                    
                // After a reload of the school tab, the row at position 0 gets the school's name.
                // The bold span runs over the name plus two characters, the space and the bullet;
                // for example, "Abc • …" is bold over its first five characters.
                if (atEnd && currentTab == tabIndexSecond)
                {
                    View v = layoutManager.findViewByPosition(0);
                    if (v != null)
                    {
                        String schoolName = TextUtils.isEmpty(school.name) ? "" : school.name;
                        TextView desc = (TextView)v.findViewById(R.id.communityDescText);
                        SpannableString descText = new SpannableString(schoolName + " \u2022 " + getString(R.string.school_country_list));
                        descText.setSpan(new StyleSpan(Typeface.BOLD), 0, schoolName.length() + 2, 0);
                        desc.setText(descText);
                    }
                }

                // Stop the refresh indicator
                swipeRefresh.setRefreshing(false);
                // Cleared only after the code above has read atEnd; moving these earlier would
                // break the reload checks.
                loading        = false;
                atEnd          = false;
                adapter.setisFooterExist(false);
                break;
            }

            case EVENT_HTTP_GET_TOPIC_RESULT:  // single topic
            {
                if (success)
                {
                    PosterTopic topic = parseTopicResponse(response);
                    if (topic != null)
                    {
                        // setDataByForumPost returns the row it updated, or -1 when the topic is
                        // not in the list, in which case nothing is redrawn.
                        int seletedPosition = adapter.setDataByForumPost(topic);
                        if (seletedPosition != -1)
                        {
                            adapter.notifyItemChanged(seletedPosition);
                        }
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.forum_request_failed), Toast.LENGTH_SHORT).show();
                }

                break;
            }

            case EVENT_HTTP_POST_TOPIC_RESULT:  // new post
            {
                // The editor is enabled again whatever the outcome, so the user can retry or edit
                // after a failure.
                if (topicDialogRef != null)
                {
                    ForumTopicDialogFragment topicDialog = topicDialogRef.get();
                    if (topicDialog != null && topicDialog.isShowing())
                    {
                        topicDialog.enableEditor(true);

                        if (success)
                        {
                            // A new post on the first tab while hot topics (type 0) are shown
                            // moves the pager to page 1, the page onResume uses for general type
                            // 1; otherwise the shown tab is reloaded.
                            if (currentTab == tabIndexFirst && generalType == 0)
                            {
                                viewPager.setCurrentItem(1);
                            }
                            else
                            {
                                refreshTab(currentTab);
                            }

                            // The dialog is dismissed only while it is resumed; an
                            // IllegalArgumentException from the dismiss is caught and printed.
                            if (topicDialog.isResumed())
                            {
                                try
                                {
                                    topicDialog.dismiss();
                                }
                                catch (IllegalArgumentException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // The failure toast is shown even when no dialog is open any more.
                if (!success)
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.forum_post_failed), Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case EVENT_HTTP_PUT_STAR_RESULT:  // like
            case EVENT_HTTP_DELETE_STAR_RESULT:  // unlike
            {

                if (success)
                {
                    ForumPutStarResponse likeRsp = parseForumJson(response, ForumPutStarResponse.class);
                    if (likeRsp != null)
                    {
                        // A PUT answer means the topic is now liked; a DELETE answer means it is
                        // unliked.
                        boolean likeResult = requestCode == EVENT_HTTP_PUT_STAR_RESULT;
                        // The adapter stores the new count and state and returns the row position,
                        // or -1 when the topic is not listed.
                        int seletedPosition = adapter.setLikeCountByForumId(likeRsp.forumTopicId, likeRsp.stars_count, likeResult);
                        if (seletedPosition != -1)
                        {
                            if (imageDialogRef != null)
                            {
                                ImageDialogFragment imageDialog = imageDialogRef.get();
                                if (imageDialog != null && imageDialog.isShowing())
                                {
                                    imageDialog.refreshLikeIcon(likeRsp.forumTopicId, likeRsp.stars_count, likeResult);
                                }
                            }

                            // On success the like button disabled in onItemClick is re-enabled here,
                            // and only if its row is still laid out on screen.
                            View v = layoutManager.findViewByPosition(seletedPosition);
                            if (v != null)
                            {
                                View likeButton = v.findViewById(R.id.team_profile_like_layout);
                                if (likeButton != null)
                                {
                                    Log.d(TAG, "Enable like button");
                                    adapter.redrawLike(likeButton, likeResult, likeRsp.stars_count);
                                    likeButton.setEnabled(true);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // A failed answer does not tell which topic was meant, so every like button in
                    // the visible rows is enabled again.
                    for (int i = 0; i < layoutManager.getChildCount(); i++)
                    {
                        View likeButton = layoutManager.getChildAt(i).findViewById(R.id.team_profile_like_layout);
                        if (likeButton != null)
                        {
                            likeButton.setEnabled(true);
                        }
                    }
                    // The open image dialog's like button is enabled again too; id -1 matches no
                    // comment, so its state stays.
                    ImageDialogFragment imageDialog = imageDialogRef != null ? imageDialogRef.get() : null;
                    if (imageDialog != null && imageDialog.isShowing())
                    {
                        imageDialog.refreshLikeIcon(-1, 0, false);
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.forum_request_failed), Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case EVENT_HTTP_GET_USER_RESULT:  // user info
            {
                if (success)
                {
                    ForumUser user = parseForumJson(response, ForumUser.class);
                    if (user != null)
                    {
                        // Keeps the profile for dialogs opened later and pushes it into the dialog
                        // already showing, if there is one.
                        ForumTopicDialogFragment topicDialog = topicDialogRef.get();
                        if (topicDialog != null && topicDialog.isShowing())
                        {
                            topicDialog.refreshUserInfo(user);
                        }
                        userInfo = user;
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.forum_request_failed), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
