/*
 * Base activity for the forum screens. Every request goes out on one shared payload, which is
 * tagged with an event code. The reply comes back through the handler into handleMessage. That
 * method reads the status and body from the payload bundle, resets the payload, and passes the
 * result to onServerResponse, which subclasses override. Sign-in state is read again from the
 * session manager on create, on resume and on menu creation. Platform menu callbacks are wrapped
 * into the Sherlock menu types that the forum screens override.
 */
package com.dalmemex.client.forums;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dalmemex.client.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.app.fragment.dialog.ForumAlertDialogFragment;
import com.dalmemex.client.app.fragment.dialog.ForumInviteDialogFragment;
import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.client.forums.data.ForumTopic;
import com.dalmemex.client.forums.data.ForumUser;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.GetForumCategoriesRequest;
import com.dalmemex.request.GetForumTopicsRequest;
import com.dalmemex.request.GetForumUserRequest;
import com.dalmemex.request.GetForumsCommentRequest;
import com.dalmemex.request.GetForumsTopicByIdRequest;
import com.dalmemex.request.SubmitForumTopicRequest;
import com.dalmemex.request.SubmitForumsCommentRequest;
import com.dalmemex.request.SubmitForumsStarRequest;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.Log;
import com.google.gson.Gson;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import unnamed.InviteCallback;
import unnamed.LoginRemindCallback;

public class ForumsBaseActivity extends BaseActivity implements MyHandler.Callback {
    /**
     * The handler is built with this activity as its callback, so request results arrive in
     * handleMessage on this instance.
     */
    protected final MyHandler mHandler = new MyHandler(this);
    /**
     * One payload is shared by every request this activity starts. onCreate attaches the handler
     * to it, and handleMessage reads its bundle and then resets it.
     */
    protected final AsyncRequest.Payload mPayload = new AsyncRequest.Payload();
    /**
     * Page size passed as the item count to each comment and topic list request.
     */
    protected final int mItemCountPerRequest = 10;
    protected boolean mIsSignedIn;

    /**
     * Maps the three topic-list result events to the tab indices GENERAL_TOPICS, SCHOOL_TOPICS and
     * MY_TOPICS. It stays null until onCreate fills it.
     */
    protected HashMap<Integer, Integer> mEventMap;
    protected boolean mIsIndia;

    public static final String EXTRA_USER = "EXTRA_USER";
    public static final String EXTRA_CATEGORY = "EXTRA_CATEGORY";
    public static final String EXTRA_SCHOOL_ID = "EXTRA_SCHOOL_ID";

    /**
     * DEFAULT_CATEGORY and GENERAL_TOPICS are both 0. SCHOOL_TOPICS and MY_TOPICS are also passed
     * as request arguments in httpGetSchoolTopics and httpGetMyTopics.
     */
    public static final int DEFAULT_CATEGORY = 0;
    public static final int GENERAL_TOPICS = 0;
    public static final int SCHOOL_TOPICS = 1;
    public static final int MY_TOPICS = 2;

    /**
     * Result codes 2000 to 2011 come back as msg.what in handleMessage and as type in
     * onServerResponse. Hot topics and general topics both report under 2000.
     */
    protected static final int EVENT_HTTP_GET_GENERAL_TOPICS_RESULT = 2000;
    protected static final int EVENT_HTTP_GET_SCHOOL_TOPICS_RESULT = 2001;
    protected static final int EVENT_HTTP_GET_MY_TOPICS_RESULT = 2002;
    protected static final int EVENT_HTTP_GET_SCHOOL_LIST_RESULT = 2003;
    protected static final int EVENT_HTTP_GET_TOPIC_RESULT = 2004;
    protected static final int EVENT_HTTP_POST_TOPIC_RESULT = 2005;

    protected static final int EVENT_HTTP_GET_COMMENTS_RESULT = 2006;
    protected static final int EVENT_HTTP_POST_COMMENT_RESULT = 2007;
    protected static final int EVENT_HTTP_PUT_STAR_RESULT = 2008;
    protected static final int EVENT_HTTP_DELETE_STAR_RESULT = 2009;
    protected static final int EVENT_HTTP_GET_USER_RESULT = 2010;
    protected static final int EVENT_HTTP_CHANGE_FOLLOWERS = 2011;

    private final String logTag = "ForumsBaseActivity";

    /**
     * Static bridge to the private getVisibleDalmemexNumber.
     */
    public static String getVisibleDalmemexNumberFor(ForumsBaseActivity forums, Context context) {
        return forums.getVisibleDalmemexNumber(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEventMap = new HashMap<Integer, Integer>();
        mEventMap.put(EVENT_HTTP_GET_GENERAL_TOPICS_RESULT, GENERAL_TOPICS);
        mEventMap.put(EVENT_HTTP_GET_SCHOOL_TOPICS_RESULT, SCHOOL_TOPICS);
        mEventMap.put(EVENT_HTTP_GET_MY_TOPICS_RESULT, MY_TOPICS);
        mIsIndia = CountryUtils.isIndia(this);
        mIsSignedIn = isDalmemexSessionValid();
        // The payload must carry the handler before any http* call, or no result reaches this
        // activity. Subclasses therefore call super.onCreate before starting a load.
        mPayload.handler = mHandler;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recomputed from the session manager on each resume instead of keeping the value read in
        // onCreate.
        mIsSignedIn = isDalmemexSessionValid();
    }

    /**
     * Sherlock-typed overload, reached from the platform override below. Its return value goes
     * back to the platform, where true keeps the menu shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        mIsSignedIn = isDalmemexSessionValid();

        return true;
    }

    // The forum screens take the Sherlock menu types; BaseActivity is an AppCompatActivity.
    public MenuInflater getSupportMenuInflater() {
        // Wraps the platform inflater so subclasses can inflate into the Sherlock Menu wrapper.
        return new MenuInflater(getMenuInflater());
    }

    /** The platform menu that the Sherlock one wraps, for calls that take platform items. */
    protected android.view.Menu platformMenu;

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // The raw platform menu is stored before wrapping, for calls that need platform menu
        // items.
        platformMenu = menu;
        return onCreateOptionsMenu(new Menu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Wraps the platform item and routes it through onMenuItemSelected with feature id 0 to
        // the Sherlock overload. Subclasses override that overload; the base returns false, so the
        // item stays unhandled.
        return onMenuItemSelected(0, MenuItem.wrap(item));
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return onOptionsItemSelected(item);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Returns null instead of throwing when parsing fails, for example on malformed JSON, so every
     * caller must null-check the result. A new Gson is built for each call.
     */
    public <T> T parseForumJson(final String json, final Class<T> responseClass) {
        T object = null;
        try {
            object = new Gson().fromJson(json, responseClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Type-based overload for generic targets that a Class cannot describe.
     */
    public <T> T parseForumJson(final String json, final Type type) {
        T object = null;
        try {
            object = new Gson().fromJson(json, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * This and the two getters below return null when the session manager holds no session.
     */
    public static String getAuthToken() {
        DalmemexSessionManager.DalmemexSession dalmemexSession = DalmemexSessionManager.getInstance().getDalmemexSession();
        return (dalmemexSession != null ? dalmemexSession.getAuthorization() : null);
    }

    public static String getDalmemexId() {
        DalmemexSessionManager.DalmemexSession dalmemexSession = DalmemexSessionManager.getInstance().getDalmemexSession();
        return (dalmemexSession != null ? dalmemexSession.getDalmemexId() : null);
    }

    public static String getDalmemexNumber() {
        DalmemexSessionManager.DalmemexSession dalmemexSession = DalmemexSessionManager.getInstance().getDalmemexSession();
        return (dalmemexSession != null ? dalmemexSession.getDalmemexNumber() : null);
    }

    /**
     * A startId of 0 asks for the comments from the beginning. The result arrives as
     * EVENT_HTTP_GET_COMMENTS_RESULT.
     */
    protected void httpGetComments(final int forumId, final int startId) {
        GetForumsCommentRequest.start(this, mPayload, EVENT_HTTP_GET_COMMENTS_RESULT, forumId, mItemCountPerRequest, startId, 1);
    }

    /**
     * Adding and removing a star use the same request with a true or false flag. Only the event
     * code tells the result handler which one was sent.
     */
    protected void httpPutStar(final int forumId) {
        SubmitForumsStarRequest.start(mPayload, EVENT_HTTP_PUT_STAR_RESULT, forumId, true);
    }

    protected void httpDeleteStar(final int forumId) {
        SubmitForumsStarRequest.start(mPayload, EVENT_HTTP_DELETE_STAR_RESULT, forumId, false);
    }

    protected void httpPostComment(final int forumId, final String comment) {
        SubmitForumsCommentRequest.start(getApplicationContext(), mPayload, EVENT_HTTP_POST_COMMENT_RESULT, forumId, comment);
    }

    protected void httpGetHotTopics(final int startId) {
        // Passes 10 where httpGetGeneralTopics passes DEFAULT_CATEGORY, but reports under the
        // general-topics event. Its response is therefore handled exactly like a general list.
        GetForumTopicsRequest.start(mPayload, EVENT_HTTP_GET_GENERAL_TOPICS_RESULT, 10, startId, mItemCountPerRequest, 1);
    }

    protected void httpGetGeneralTopics(final int startId) {
        GetForumTopicsRequest.start(mPayload, EVENT_HTTP_GET_GENERAL_TOPICS_RESULT, DEFAULT_CATEGORY, startId, mItemCountPerRequest, 1);
    }

    public void httpGetSchoolList() {
        GetForumCategoriesRequest.start(mPayload, EVENT_HTTP_GET_SCHOOL_LIST_RESULT, 3, 0, 5000);
    }

    protected void httpGetSchoolTopics(int categoryId, int startId) {
        // Unlike httpGetMyTopics, this call passes categoryId as an extra argument after the tab
        // constant.
        GetForumTopicsRequest.start(mPayload, EVENT_HTTP_GET_SCHOOL_TOPICS_RESULT, SCHOOL_TOPICS, categoryId, startId, mItemCountPerRequest, 1);
    }

    protected void httpGetMyTopics(int startId) {
        GetForumTopicsRequest.start(mPayload, EVENT_HTTP_GET_MY_TOPICS_RESULT, MY_TOPICS, startId, mItemCountPerRequest, 1);
    }

    protected void httpGetTopic(int topicId) {
        GetForumsTopicByIdRequest.start(mPayload, EVENT_HTTP_GET_TOPIC_RESULT, topicId);
    }

    public void httpPostTopic(int[] subCategories, String dalmemexUserId, ForumTopic.Content[] contents) {
        SubmitForumTopicRequest.start(mPayload, EVENT_HTTP_POST_TOPIC_RESULT, null, dalmemexUserId, subCategories, contents);
    }

    public void httpGetUser(String dalmemexNumber) {
        GetForumUserRequest.start(mPayload, EVENT_HTTP_GET_USER_RESULT, dalmemexNumber);
    }

    public void likeForum(boolean like, int forumId) {
        // true adds a star and false removes it. The matching PUT or DELETE event reports the new
        // state.
        if (like) {
            httpPutStar(forumId);
        } else {
            httpDeleteStar(forumId);
        }
    }

    /**
     * Signed in only when a session exists and both its authorization and its dalmemex id are
     * non-empty.
     */
    protected boolean isDalmemexSessionValid() {
        DalmemexSessionManager.DalmemexSession dalmemexSession = DalmemexSessionManager.getInstance().getDalmemexSession();
        return (dalmemexSession != null) && !TextUtils.isEmpty(dalmemexSession.getAuthorization()) && !TextUtils.isEmpty(dalmemexSession.getDalmemexId());
    }

    protected void showInviteDialog(final Context context, final FragmentManager fragmentManager, final ForumUser user) {
        // The dialog opens only when the context, the fragment manager and the user are all
        // non-null and the user has a number.
        if ((context != null) && (fragmentManager != null) && (user != null) && !TextUtils.isEmpty(user.dalmemexNumber)) {
            String myDalmemexNumber = getVisibleDalmemexNumber(context);
            // Skips the dialog when the user's number matches this device's first visible account.
            // When no visible number exists, myDalmemexNumber is null, equals returns false, and
            // the dialog is shown.
            if (!user.dalmemexNumber.equals(myDalmemexNumber)) {
                DialogFragment dialogFragment = ForumInviteDialogFragment.newInstance(user, 0, new InviteCallback(this, context, fragmentManager));
                dialogFragment.show(fragmentManager, dialogFragment.getClass().getName());
            }
        }
    }

    /**
     * Returns the first enabled visible account number. It returns null when the context is null
     * or the account list is null or empty.
     */
    private String getVisibleDalmemexNumber(Context context) {
        String visibleDalmemexNumber = null;
        if (context != null) {
            List<String> visibleAccounts = AccountsUtils.getEnabledVisibleDalmemexNum(context);
            if ((visibleAccounts != null) && (visibleAccounts.size() > 0)) {
                visibleDalmemexNumber = visibleAccounts.get(0);
            }
        }

        return visibleDalmemexNumber;
    }

    public void showLoginRemindDialog(final Context context, final FragmentManager fragmentManager) {
        ForumAlertDialogFragment alertDialogFragment = ForumAlertDialogFragment.newInstance(
                R.string.forum_login_remind_title, R.string.forum_login_remind_message,
                new LoginRemindCallback(this, context), true);
        alertDialogFragment.show(fragmentManager, alertDialogFragment.getClass().getName());
    }

    @Override
    public void handleMessage(Message msg) {
        // Without a bundle, status stays -1 and jsonString stays null. Since -1 / 100 is 0,
        // success stays false.
        boolean success = false;
        final int what = msg.what;
        int status = -1;
        String jsonString = null;
        if (mPayload != null) {
            final Bundle bundle = mPayload.bundle;
            if (bundle != null) {
                status = bundle.getInt("result_code");
                jsonString = bundle.getString("response");
                // Only 2xx codes count as success. For example, 201 / 100 is 2, so it succeeds;
                // 404 / 100 is 4, so it fails.
                success = (status / 100 == 2);
            }
            // The payload is cleared after every message, whatever its type, so the next response
            // does not see this bundle.
            mPayload.reset();
        }
        onServerResponse(what, success, status, jsonString);
    }

    /**
     * The base only logs the response. Subclasses override this method and call super first.
     */
    protected void onServerResponse(final int type, final boolean success, final int status, final String jsonString) {
        Log.d(logTag, "mIsRunning=" + mIsRunning + " what=" + type + " ok=" + success + " code=" + status + " response=" + jsonString);
    }

}
