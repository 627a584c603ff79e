/*
 * Shows one forum topic with its comments in a RecyclerView, with a post box below. Item 0 holds
 * the like button and the load-more footer, and comments take positions 1 onward. The topic comes
 * in as JSON in an intent extra. Comments are fetched a page at a time: a load from the start
 * replaces the list, and later pages are inserted above the existing ones. The loading,
 * reloadFromStart and scrollToBottom flags are set before a comment request and cleared when its
 * result is handled. Pressing back returns the updated topic as JSON to the caller.
 */
package com.dalmemex.client.forums;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import com.actionbarsherlock.view.MenuItem;
import com.dalmemex.client.R;
import com.dalmemex.client.app.fragment.dialog.ImageDialogFragment;
import com.dalmemex.client.forums.data.ForumComment;
import com.dalmemex.client.forums.data.ForumGetCommentsResponse;
import com.dalmemex.client.forums.data.ForumNext;
import com.dalmemex.client.forums.data.ForumPutStarResponse;
import com.dalmemex.client.forums.data.ForumRefs;
import com.dalmemex.client.forums.data.ForumTopic;
import com.dalmemex.client.forums.data.ForumUser;
import com.dalmemex.client.forums.data.PosterComment;
import com.dalmemex.client.forums.data.PosterTopic;
import com.dalmemex.client.widget.ForumCommentAdapter;
import com.dalmemex.client.widget.callback.DalmemexRecyclerViewInterFace;
import com.dalmemex.util.Log;
import com.dalmemex.util.Network;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import unnamed.CommentInputTouchListener;
import unnamed.CommentRefreshListener;
import unnamed.LoadCommentsRunnable;
import unnamed.CommentTextWatcher;

public class ForumsCommentPage extends ForumsBaseActivity implements DalmemexRecyclerViewInterFace.OnItemClickListener {
    public static final String EXTRA_FORUM_DETAIL = "EXTRA_FORUM_DETAIL";

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ForumCommentAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private EditText commentInput;
    private ForumUser poster;
    /**
     * liked and starCount are seeded from the intent topic. Each successful star response replaces
     * them.
     */
    private boolean liked;
    private int starCount;
    /**
     * Set by loadComments when loading from startId 0. It makes parseComments replace the dataset
     * instead of prepending.
     */
    private boolean reloadFromStart;
    /**
     * Set after a successful post, so the next comment result scrolls to the last comment.
     */
    private boolean scrollToBottom;
    /**
     * True while a comment request is outstanding. onItemClick ignores every click during that
     * time.
     */
    private boolean loading;
    private int forumId;
    /**
     * Held weakly so this activity does not keep a dismissed image dialog alive. Star results use
     * it to update the open dialog.
     */
    private WeakReference<ImageDialogFragment> imageDialogRef = null;
    /**
     * The next page to request, or null when there are no more pages. A null value hides the
     * load-more footer.
     */
    private ForumNext nextPage = null;
    private TextWatcher textWatcher = new CommentTextWatcher(this);

    public final String TAG = "ForumsCommentPage";

    public static EditText getCommentInput(ForumsCommentPage page) {
        return page.commentInput;
    }

    public static void loadCommentsOf(ForumsCommentPage page, ForumNext nextPage) {
        page.loadComments(nextPage);
    }

    public static SwipeRefreshLayout getRefreshLayout(ForumsCommentPage page) {
        return page.refreshLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forums_comment_detail_main);

        Intent intent = getIntent();
        if (intent != null) {
            String contentJson = intent.getStringExtra(EXTRA_FORUM_DETAIL);
            Log.d(TAG, "forum_detail: " + contentJson);
            // If the extra is missing or malformed, the parse returns null. forumId then stays 0,
            // liked false, starCount 0 and poster null.
            final PosterTopic forumTopic = parseForumJson(contentJson, PosterTopic.class);
            if (forumTopic != null) {
                forumId = forumTopic.id;
                liked = forumTopic.bLike;
                starCount = forumTopic.starCount;
                poster = forumTopic.usrInfo;
            }
        }

        loading = false;
        reloadFromStart = false;
        scrollToBottom = false;
        commentInput = (EditText) findViewById(R.id.comment_post_input);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new ForumCommentAdapter();
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        commentInput.addTextChangedListener(textWatcher);
        commentInput.setFocusable(false);
        commentInput.setOnTouchListener(new CommentInputTouchListener(this));
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.theme_blue));
        refreshLayout.setOnRefreshListener(new CommentRefreshListener(this));
        // Posting to the refresh layout runs this after onCreate returns, on the UI thread.
        refreshLayout.post(new LoadCommentsRunnable(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The watcher is detached and dropped with the view on destroy.
        commentInput.removeTextChangedListener(textWatcher);
        textWatcher = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            // Both the up button and the back menu item go through onBackPressed, so the result
            // intent is set either way.
            case android.R.id.home:
            case R.id.forum_comment_back: {
                onBackPressed();
            }
            break;

            default: {
                consumed = false;
            }
        }

        return consumed;
    }

    private void loadComments(ForumNext next) {
        // A null next or a startId of 0 counts as a reload from the beginning. A page such as
        // startId 37 is fetched and later prepended instead.
        int start = (next == null) ? 0 : next.startId;
        loading = true;
        if (start == 0) {
            // this is a reload from beginning
            reloadFromStart = true;
        }

        httpGetComments(forumId, start);
    }

    /**
     * Builds a topic from the response refs and attaches to it the non-deleted comments in
     * reversed order. It returns the next page, or null when the start has been reached.
     */
    private ForumNext parseComments(String response, boolean forumFavoritedState) {
        ForumNext forumNext = null;
        boolean loadedAtEnd = false;
        int commentsCount = 0;
        List<PosterComment> posterCommentList = new ArrayList<PosterComment>();
        ForumGetCommentsResponse forumGetCommentsResponse = parseForumJson(response, ForumGetCommentsResponse.class);
        PosterTopic topicWithComments = null;
        if (forumGetCommentsResponse != null) {
            if (forumGetCommentsResponse.data != null) {
                for (ForumComment comment : forumGetCommentsResponse.data) {
                    // Deleted comments are dropped, with the status compared case-insensitively.
                    // commentsCount therefore counts only the kept comments.
                    if (!comment.status.equalsIgnoreCase("delete")) {
                        posterCommentList.add(new PosterComment(comment));
                    }
                }

                commentsCount = posterCommentList.size();
                Collections.reverse(posterCommentList);
            }

            ForumRefs forumRefs = forumGetCommentsResponse.refs;
            if (forumRefs != null) {
                if (forumRefs.users != null) {
                    for (ForumUser user : forumRefs.users) {
                        // Every referenced user is handed to the adapter, keyed by id, before the
                        // topic is built.
                        adapter.setForumRefsUser(user);
                    }
                }

                if (forumRefs.topic != null) {
                    topicWithComments = new PosterTopic(forumRefs.topic);
                    // The poster from the intent and the caller's liked state are kept, since the
                    // refs topic supplies neither of them.
                    topicWithComments.usrInfo = poster;
                    topicWithComments.bLike = forumFavoritedState;
                    topicWithComments.listComment = posterCommentList;
                    topicWithComments.latestComment = commentsCount > 0 ? posterCommentList.get(commentsCount - 1) : null; // the commentsCount is decremented by 1 because the array list index begins at 0.
                }
            }

            forumNext = forumGetCommentsResponse.next;
        }

        if (reloadFromStart) {
            // On a reload the whole dataset is replaced, even when the refs held no topic and
            // topicWithComments is null.
            adapter.setDataset(topicWithComments);
            adapter.notifyDataSetChanged();
            // Note that we only want reload once.
        } else if (commentsCount > 0) {
            adapter.prependDataset(topicWithComments);
            // Older comments go in above the existing ones, from position 1 onward, leaving item 0
            // in place. For example, 4 new comments fill positions 1 to 4.
            adapter.notifyItemRangeInserted(1, commentsCount);
        }

        if (commentsCount > 0) {
            // A first comment with id 1 after the reversal, or an empty page, counts as the end.
            // No further page is then offered.
            if (posterCommentList.get(0).id == 1) {
                loadedAtEnd = true;
            }
        } else if (commentsCount == 0) {
            loadedAtEnd = true;
        }

        // A startId of 0 would make loadComments reload from the beginning, so it is treated as
        // "no next page".
        if ((forumNext != null) && (forumNext.startId == 0)) {
            forumNext = null;
        }

        return loadedAtEnd ? null : forumNext;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_comment: {
                String comment = commentInput.getText().toString().trim();
                if (Network.isConnected(getApplicationContext())) {
                    // The trimmed text must be longer than 9 characters. "hi there!" has 9, so it
                    // only shows the too-short toast.
                    if (comment.length() > 9) {
                        httpPostComment(forumId, comment);
                        // The input stays disabled until the post result re-enables it in
                        // dispatchResult.
                        commentInput.setEnabled(false);
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.comment_too_short), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
                }
            }
            break;

            default:
                // do nothing
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (loading) {
            Log.d(TAG, "onItemClick() loading");
        } else {
            switch (view.getId()) {
                case R.id.post_like_layout: {
                    if (view.isEnabled()) {
                        // The like view stays disabled until the star result re-enables it in
                        // dispatchResult. The request asks for the opposite of the current liked
                        // state.
                        view.setEnabled(false);
                        likeForum(!liked, forumId);
                    }
                }
                break;

                case R.id.forum_heard_poster_img:
                case R.id.forum_heard_poster_name:
                case R.id.item_heard_poster_img:
                case R.id.item_heard_poster_name: {
                    // The clicked view's tag supplies the user. showInviteDialog ignores a null
                    // tag.
                    showInviteDialog(this, getSupportFragmentManager(), (ForumUser) view.getTag());
                }
                break;

                case R.id.postContentImageLayout:
                case R.id.postContentImage: {
                    Log.i(TAG, "R.id.postContentImageLayout");
                    PosterTopic posterTopic = adapter.getDataset();
                    if (posterTopic != null) {
                        ArrayList<ForumTopic.Content> imageContentList = posterTopic.getResourcesByType(ForumTopic.Content.TYPE_IMAGE);
                        PosterComment posterComment = new PosterComment();
                        // The click position is used as the id of this stand-alone comment, which
                        // carries the topic's details for the image dialog.
                        posterComment.id = position;
                        posterComment.userId = posterTopic.userId;
                        // Show the forum title as description instead of the comment
                        posterComment.body = TextUtils.isEmpty(posterTopic.title) ? posterTopic.description : posterTopic.title;
                        posterComment.bLike = posterTopic.bLike;
                        posterComment.poster = posterTopic.usrInfo;
                        posterComment.countLike = posterTopic.starCount;
                        posterComment.countComment = posterTopic.commentCount;
                        posterComment.forumId = posterTopic.id;

                        // The image layout opens the dialog at image index 0, and the image itself
                        // at index 1.
                        int index = (view.getId() == R.id.postContentImageLayout) ? 0 : 1;
                        ImageDialogFragment dialogFragment = ImageDialogFragment.newInstance(imageContentList, posterComment, index);
                        dialogFragment.show(getSupportFragmentManager(), dialogFragment.getClass().getName());
                        imageDialogRef = new WeakReference<ImageDialogFragment>(dialogFragment);
                    }
                }
                break;

                case R.id.postContentVideoImG: {
                    PosterTopic posterTopic = adapter.getDataset();
                    if (posterTopic != null) {
                        String youTubeUrl = posterTopic.getFirstYoutube();
                        Log.d("onVideoClick", "url: " + youTubeUrl);
                        if (!TextUtils.isEmpty(youTubeUrl)) {
                            try {
                                startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(youTubeUrl)), 100);
                            } catch (Exception e) {
                                Log.d("onVideoClick", e.getMessage());
                            }
                        }
                    }
                }
                break;

                case R.id.load_more: {
                    // The footer is disabled while a page loads. dispatchResult enables it again
                    // after the comment result.
                    if ((nextPage != null) && view.isEnabled()) {
                        view.setEnabled(false);
                        PosterTopic posterTopic = adapter.getDataset();
                        if (posterTopic != null) {
                            // A page is requested only when fewer comments are shown than the
                            // topic's commentCount. If nextPage is not valid, the footer is
                            // enabled and hidden instead.
                            if (!loading && (posterTopic.listComment.size() < posterTopic.commentCount)) {
                                if (nextPage.valid()) {
                                    loadComments(nextPage);
                                } else {
                                    view.setEnabled(true);
                                    view.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                break;

                default: {
                    // do nothing
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        Bundle bundle = new Bundle();
        PosterTopic topic = adapter.getDataset();
        if (topic != null) {
            // The caller receives the topic with its current comments and like state under
            // EXTRA_FORUM_DETAIL. The bundle is empty when no topic was loaded.
            bundle.putString(EXTRA_FORUM_DETAIL, topic.toJson());
            Log.d(TAG, "onBackPressed:" + topic.toJson());
        }
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onServerResponse(final int type, final boolean success, final int status, final String jsonString) {
        super.onServerResponse(type, success, status, jsonString);

        // When the activity is not running, the result is dropped. The spinner and flags are still
        // reset so a later load is not blocked by loading.
        if (mIsRunning) {
            dispatchResult(type, success, status, jsonString);
        } else {
            SwipeRefreshLayout refreshLayout = getRefreshLayout(this);
            refreshLayout.setRefreshing(false);

            loading = false;
            reloadFromStart = false;
            scrollToBottom = false;
        }
    }

    private void dispatchResult(final int type, final boolean success, final int status, final String jsonString) {
        switch (type) {
            case 100:
                Log.d(TAG, "Play video returned");
                break;
            case EVENT_HTTP_GET_COMMENTS_RESULT: {
                if (success) {
                    // On failure nextPage is left unchanged, so load-more can retry the same page.
                    nextPage = parseComments(jsonString, liked);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                }

                PosterTopic topic = adapter.getDataset();
                if (topic != null) {
                    int commentCount = topic.listComment.size();
                    if (scrollToBottom && (commentCount > 0)) {
                        // Item 0 is the header, so the last comment sits at position commentCount.
                        // With 5 comments that is position 5.
                        recyclerView.scrollToPosition(commentCount);
                    }
                }

                SwipeRefreshLayout refreshLayout = getRefreshLayout(this);
                refreshLayout.setRefreshing(false);

                View itemView = layoutManager.findViewByPosition(0);
                if (itemView != null) {
                    View footerView = itemView.findViewById(R.id.load_more);
                    if (footerView != null) {
                        footerView.setEnabled(true);

                        if (nextPage == null) {
                            // With no next page, the load-more footer in item 0 is hidden.
                            footerView.setVisibility(View.GONE);
                        }
                    }
                }

                // All three flags are cleared after every comment result, success or failure.
                loading = false;
                reloadFromStart = false;
                scrollToBottom = false;
            }
            break;

            case EVENT_HTTP_POST_COMMENT_RESULT: {
                commentInput.setEnabled(true);

                if (success) {
                    commentInput.setText(R.string.empty);
                    scrollToBottom = true;
                    // A successful post reloads from the start and scrolls to the bottom.
                    loadCommentsOf(this, null);
                } else {
                    Toast.makeText(this, getString(R.string.post_comment_fail), Toast.LENGTH_SHORT).show();
                }

            }
            break;

            case EVENT_HTTP_PUT_STAR_RESULT:
            case EVENT_HTTP_DELETE_STAR_RESULT: {
                if (success) {
                    ForumPutStarResponse forumPutStarResponse = parseForumJson(jsonString, ForumPutStarResponse.class);

                    if (forumPutStarResponse != null) {
                        starCount = forumPutStarResponse.stars_count;
                        // liked is taken from which event arrived, while the count comes from the
                        // response.
                        liked = (type == EVENT_HTTP_PUT_STAR_RESULT);
                        // The open image dialog is updated only when the adapter reports that it
                        // applied the new like state.
                        if (adapter.setLikeCount(starCount, liked)) {
                            if (imageDialogRef != null) {
                                ImageDialogFragment imageDialogFragment = imageDialogRef.get();
                                if ((imageDialogFragment != null) && imageDialogFragment.isShowing()) {
                                    imageDialogFragment.refreshLikeIcon(forumId, starCount, liked);
                                }
                            }
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                    // The open image dialog keeps its state and enables its like button again.
                    ImageDialogFragment imageDialogFragment = imageDialogRef != null ? imageDialogRef.get() : null;
                    if ((imageDialogFragment != null) && imageDialogFragment.isShowing()) {
                        imageDialogFragment.refreshLikeIcon(forumId, starCount, liked);
                    }
                }

                // On both success and failure, the like button in item 0 is redrawn from liked and
                // starCount and enabled again.
                View itemView = layoutManager.findViewByPosition(0);
                if (itemView != null) {
                    View bottomLikeButton = itemView.findViewById(R.id.post_like_layout);
                    if (bottomLikeButton != null) {
                        Log.d(TAG, "Enable like button");
                        adapter.redrawLikeButton(bottomLikeButton, liked, starCount);
                        bottomLikeButton.setEnabled(true);
                    }
                }
            }
            break;

            default: {
                // do nothing
            }
        }
    }
}
