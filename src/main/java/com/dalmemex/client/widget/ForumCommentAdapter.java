/*
 * Shows a forum topic as a scrolling list: position 0 is a header card for the topic itself, and
 * every later position is one comment. The topic is held in dataset, and its listComment becomes
 * the comments list that item counts and comment binding read. onCreateViewHolder picks ViewHolder
 * or ForumsCommentViewHolder by view type, and onBindViewHolder fills them from the same shared
 * state. Both holders send clicks to the one listener set with setOnItemClickListener, passing the
 * adapter position, so the caller must tell header clicks from comment clicks by position and view
 * id.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.forums.PosterRefs;
import com.dalmemex.client.forums.data.ForumTopic;
import com.dalmemex.client.forums.data.ForumUser;
import com.dalmemex.client.forums.data.PosterComment;
import com.dalmemex.client.forums.data.PosterTopic;
import com.dalmemex.client.widget.callback.DalmemexRecyclerViewInterFace;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyDateUtils;
import com.dalmemex.util.YoutubeHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import unnamed.ImageLoadCallback;
import unnamed.PreDrawListener;

public class ForumCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final String logTag = "ForumCommentAdapter";
    /**
     * View type of the topic header, used only at position 0.
     */
    private final int typeTopic = 0;
    /**
     * View type of every comment row, used at positions 1 and up.
     */
    private final int typeComment = 1;

    DalmemexRecyclerViewInterFace.OnItemClickListener itemClickListener;
    /**
     * Points at the same list object as dataset.listComment once setDataset has run with a topic,
     * so changes to one show in the other.
     */
    private List<PosterComment> comments = new ArrayList<>();

    /**
     * Looks up comment authors by user id when comment rows are bound.
     */
    PosterRefs posterRefs = new PosterRefs();

    PosterTopic dataset;

    public ForumCommentAdapter() {
    }

    /**
     * Updates only the model and does not refresh any view; callers redraw through
     * redrawLikeButton or a notify call. Returns false and changes nothing when no topic is set.
     */
    public boolean setLikeCount(int starCount, boolean bLike) {
        if (dataset != null) {
            dataset.bLike = bLike;
            dataset.starCount = starCount;
            return true;
        }
        return  false;
    }

    public void setOnItemClickListener(DalmemexRecyclerViewInterFace.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public PosterTopic getDataset() {
        return dataset;
    }

    /**
     * Passing null clears the topic but keeps the previous comment list, so getItemCount still
     * counts those comments while the header is hidden.
     */
    public void setDataset(PosterTopic dataset) {
        this.dataset = dataset;
        if (dataset != null)
            this.comments = dataset.listComment;
    }

    /**
     * Puts an older page of comments in front of the ones already loaded. For example, current
     * [c3, c4] and a topic holding [c1, c2] give [c1, c2, c3, c4]. The incoming topic object then
     * becomes the dataset, and its own list is extended in place. A null topic or one with no
     * comments is ignored.
     */
    public void prependDataset(PosterTopic topic) {
        List<PosterComment> listComment;
        if (topic != null && (listComment = topic.listComment) != null
                && listComment.size() > 0) {

            if (this.comments != null)
                listComment.addAll(this.comments);
            topic.listComment = listComment;
            setDataset(topic);
        }
    }

    public void setForumRefsUser(ForumUser usrInfo) {
        posterRefs.setForumRefsUser(usrInfo);
    }

    /**
     * Counts comments only; getItemCount adds one for the header.
     */
    public int getDataCount() {
        return (this.comments == null)? 0: this.comments.size();
    }

    @Override
    public int getItemCount() {
        // With no comments this is still 1, so the header row always exists.
        return ((this.comments == null)? 0: this.comments.size()) + 1; // for topic header
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0)? typeTopic: typeComment;
    }

    /**
     * @param view view containing the like icon and the like count
     * @param bLike whether the topic is liked
     * @param starCount like count
     */
    public void redrawLikeButton(View view, boolean bLike, int starCount) {
        // Does nothing when view is null, for example when the header row is not on screen.
        if (view != null) {
            ((ImageView)view.findViewById(R.id.post_like_icon)).setImageResource(
                    bLike ? R.drawable.rating_good : R.drawable.rating_good_dis);
            ((TextView)view.findViewById(R.id.post_like_count)).setText(getCountDescription(starCount));
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v;
        RecyclerView.ViewHolder vh = null;

        switch (viewType) {
            case typeTopic:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_forum_msg_comment_first, parent, false);
                // The parent's width becomes the side length of the square image thumbnails in the
                // header.
                vh = new ViewHolder(this, v, parent.getWidth(), parent.getContext());
                break;

            case typeComment:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_forum_msg_comment, parent, false);
                vh = new ForumsCommentViewHolder(this, v, parent.getContext());
                break;

            default:
                throw new IllegalArgumentException();
        }
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        PosterComment comment;
        PosterTopic topic;

        switch (getItemViewType(position)) {
            case typeTopic:
                ViewHolder topicHolder = (ViewHolder)holder;

                if (position == 0) {
                    // add top spacing
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) topicHolder.itemView.getLayoutParams();
                    // Converts 10 dp to pixels for the current screen; at a density of 2.0 this
                    // gives 20 px.
                    int topDP = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 10,
                            topicHolder.context.getResources().getDisplayMetrics()
                    );
                    mlp.topMargin = topDP;
                    topicHolder.itemView.setLayoutParams(mlp);
                }
                topic = this.dataset;
                // Without a topic the header row stays in the list but is hidden.
                if (topic != null) {
                    Log.d(logTag, "onBindViewHolder() position=" + position + " topic=" + topic.id);
                    topicHolder.bindView(topic);
                    topicHolder.itemView.setVisibility(View.VISIBLE);

                } else {
                    // no data
                    topicHolder.itemView.setVisibility(View.GONE);
                }
                break;

            case typeComment:
                ForumsCommentViewHolder viewHolder = (ForumsCommentViewHolder)holder;
                // Position 1 maps to comment index 0 because the header takes position 0. A
                // position past the end of the list yields no comment, and that row is hidden.
                comment = (position -1 < comments.size())? comments.get(position - 1): null;
                if (comment != null) {
                    Log.d(logTag, "onBindViewHolder() position=" + position
                            + " comment=" + comment.id);
                    viewHolder.bindView(comment);
                    viewHolder.itemView.setVisibility(View.VISIBLE);

                } else {
                    // no data
                    viewHolder.itemView.setVisibility(View.GONE);
                }
                break;

            default:
                throw new IllegalArgumentException();
        }
    }

    public String getCountDescription(int count) {
        // Truncates rather than rounds: 1500 gives "1k", 2,500,000 gives "2m", 999 stays "999",
        // and anything from 999,000,000 up is capped at "999m".
        return (count >= 999000000) ? "999m":
                (count >= 1000000)? Integer.toString(count / 1000000) + "m":
                    (count >= 1000)? Integer.toString(count / 1000) + "k": Integer.toString(count);
    }

    public String getDisplayDateTime(String dateTime, Context context) {
        // An empty or null timestamp shows as an empty string instead of being parsed.
        return TextUtils.isEmpty(dateTime) ? "" :
                MyDateUtils.getTimeOrDateString(context, MyDateUtils.iso8601ToMs(dateTime));
    }

    /**
     * Holder for the topic header card: author, title, description, counts, like button, attached
     * media and the button that loads earlier comments.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        final ForumCommentAdapter adapter;

        public TextView mUsrNameView;
        public ImageView mUsrIconView;
        public TextView mPostTimeView;
        public TextView mPostTextView;
        public TextView mPostTextDescriptionView;
        public TextView mExpandTextView;

        public TextView mCountComment;
        public TextView mCountLike;
        public ImageView mLikeView;

        public TextView mPostContentUrlView;
        public LinearLayout mPostContentImageLayout;
        public ImageView mPostContentVideoView;
        public View mPostPlayVideoView;

        public RelativeLayout mLoadPrevCmtLayout;

        /**
         * Side length in pixels that every header image is resized to.
         */
        private int imageSize;

        Context context;

        public ViewHolder(ForumCommentAdapter adapter, View view, int width, Context context) {
            super(view);
            this.adapter = adapter;

            this.context = context;

            this.imageSize = width;

            // The whole card and several child views share this holder as their click listener, so
            // onClick only forwards the view and position.
            view.setOnClickListener(this);

            mUsrNameView = (TextView) view.findViewById(R.id.post_author_name);
            mUsrNameView.setOnClickListener(this);
            mUsrIconView = (ImageView) view.findViewById(R.id.post_author_icon);
            mUsrIconView.setOnClickListener(this);
            mPostTimeView = (TextView) view.findViewById(R.id.post_date_time);
            mPostTextView = (TextView) view.findViewById(R.id.post_text);
            mPostTextDescriptionView = (TextView) view.findViewById(R.id.post_text_description);
            mExpandTextView = (TextView) view.findViewById(R.id.post_text_see_more);

            mCountComment = (TextView) view.findViewById(R.id.post_comment_count);
            mCountLike = (TextView) view.findViewById(R.id.post_like_count);
            mLikeView = (ImageView) view.findViewById(R.id.post_like_icon);

            mPostContentUrlView = (TextView) view.findViewById(R.id.post_url_title);
            mPostContentImageLayout = (LinearLayout) view.findViewById(R.id.post_img_layout);

            mPostContentVideoView = (ImageView) view.findViewById(R.id.post_video_container);
            mPostPlayVideoView = view.findViewById(R.id.post_play_video_button);

            mLoadPrevCmtLayout = (RelativeLayout) view.findViewById(R.id.bt_load_prev_comment);
            mLoadPrevCmtLayout.setOnClickListener(this);

            // add click event for all views
            for (int index = 0; index < mPostContentImageLayout.getChildCount(); index++) {
                mPostContentImageLayout.getChildAt(index).setOnClickListener(this);
            }
            mPostContentVideoView.setOnClickListener(this);

            // footer items
            view.findViewById(R.id.post_like_layout).setOnClickListener(this);
            view.findViewById(R.id.post_share_layout).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (adapter.itemClickListener != null) {
                // Layout position 0 is the header, so a listener sees header clicks at position 0.
                adapter.itemClickListener.onItemClick(v, getLayoutPosition());
            }
        }

        public void bindView(PosterTopic topic) {
            ForumUser usrInfo = topic.usrInfo;

            ForumsMainAdapter.loadUserName(usrInfo, mUsrNameView, context);
            ForumsMainAdapter.loadUserIcon(usrInfo, mUsrIconView, context);

            if (TextUtils.isEmpty(topic.title))
                mPostTextView.setVisibility(View.GONE);
            else {
                mPostTextView.setVisibility(View.VISIBLE);
                mPostTextView.setText(topic.title);
            }

            // comment count check to show/hide prev loading layout
            mLoadPrevCmtLayout.setVisibility((adapter.getDataCount() < adapter.dataset.commentCount)
                    ? View.VISIBLE: View.GONE);

            // Removes any line limit left from earlier use so the full description can be measured
            // by the pre-draw listener.
            mPostTextDescriptionView.setTextIsSelectable(false);
            mPostTextDescriptionView.setMaxLines(Integer.MAX_VALUE);
            mPostTextDescriptionView.setText(topic.description);

            // the full text is measured before drawing
            mPostTextDescriptionView.getViewTreeObserver().addOnPreDrawListener(new PreDrawListener(this));

            mPostTimeView.setText(adapter.getDisplayDateTime(topic.createdAt, context));

            mCountComment.setText(adapter.getCountDescription(topic.commentCount));
            mCountLike.setText(adapter.getCountDescription(topic.starCount));

            mLikeView.setImageResource(
                    topic.bLike ? R.drawable.rating_good : R.drawable.rating_good_dis);

            // load image and make ready for viewing
            mPostContentUrlView.setVisibility(View.GONE);
            // Hides every media view first, so a recycled header does not keep media from the
            // previous topic; the loop below shows only what this topic has.
            for (int index = 0; index < mPostContentImageLayout.getChildCount(); index++) {
                mPostContentImageLayout.getChildAt(index).setVisibility(View.GONE);
            }
            mPostPlayVideoView.setVisibility(View.GONE);

            if (topic.contents != null && topic.contents.length > 0) {
                // Only the first two valid images get a slot, though imageCount keeps counting
                // every valid image.
                int imageCount = 0;
                for (ForumTopic.Content content : topic.contents) {
                    if (!content.valid()) {
                        continue;
                    }
                    switch (content.type) {
                        case ForumTopic.Content.TYPE_URL:
                            // All URL contents write to the same view, so when there are several,
                            // the last one is shown.
                            bindUrl(content.src);
                            break;
                        case ForumTopic.Content.TYPE_IMAGE:
                            if (imageCount < 2) {
                                bindImage(imageCount, content.src);
                            }
                            imageCount++;
                            break;
                        case ForumTopic.Content.TYPE_YOUTUBE:
                            bindYoutube(content.src);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        private void bindUrl(String url) {
            TextView textView = mPostContentUrlView;
            if (!TextUtils.isEmpty(url)) {
                // show the url as a link named "Hyperlink"
                String styledText = "<a href=\"" + TextUtils.htmlEncode(url) + "\">Hyperlink</a> ";
                textView.setText(Html.fromHtml(styledText));
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * i selects an image slot among the layout's children. A slot index past the child count,
         * or an empty URL, leaves the slot unchanged.
         */
        private void bindImage(int i, String url) {
            LinearLayout layout = mPostContentImageLayout;
            if (i < layout.getChildCount() && !TextUtils.isEmpty(url)) {
                View child = layout.getChildAt(i);
                ImageView imageView = (ImageView) child.findViewById(R.id.image_view);
                ProgressBar progressBar = (ProgressBar) child.findViewById(R.id.progress);
                if (TextUtils.isEmpty(url)) {
                    imageView.setImageResource(R.drawable.sharye_default_b);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    // The image is cropped to a square of imageSize pixels. The callback gets the
                    // slot index so it can handle that slot's progress bar.
                    Picasso.with(MainApplication.getInstance()).load(url)
                            .error(R.drawable.error_b)
                            .resize(imageSize, imageSize).centerCrop().into(imageView, new ImageLoadCallback(this, i));
                }
                child.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
            }
        }

        private void bindYoutube(String video) {
            ImageView videoView = mPostContentVideoView;
            if (!TextUtils.isEmpty(video)) {
                // The thumbnail URL is built from the video id taken from the link. When no URL
                // results, a default drawable is shown instead.
                String ytId = YoutubeHelper.extractYTId(video);
                String thumbnailUrl = YoutubeHelper.formatYTThumnailUrl(ytId);
                if (TextUtils.isEmpty(thumbnailUrl)) {
                    videoView.setImageResource(R.drawable.sharye_default_b);
                } else {
                    Picasso.with(MainApplication.getInstance()).load(thumbnailUrl)
                            .error(R.drawable.error_w)
                            .into(videoView);
                }
                // The play button appears whenever a non-empty video link was given, even if only
                // the default image is shown.
                mPostPlayVideoView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Holder for one comment row: author name and icon, body text and time.
     */
    public static class ForumsCommentViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        final ForumCommentAdapter adapter;

        public TextView mUsrNameView;
        public ImageView mUsrIconView;
        public TextView mPostTimeView;
        public TextView mPostTextView;

        private Context context;

        public ForumsCommentViewHolder(ForumCommentAdapter adapter, View view, Context context) {
            super(view);
            this.adapter = adapter;

            this.context = context;
            view.setOnClickListener(this);

            mUsrNameView = (TextView) view.findViewById(R.id.forums_comment_author_name);
            mUsrNameView.setOnClickListener(this);
            mUsrIconView = (ImageView) view.findViewById(R.id.forums_comment_author_icon);
            mUsrIconView.setOnClickListener(this);
            mPostTimeView = (TextView) view.findViewById(R.id.forums_comment_date_time);
            mPostTextView = (TextView) view.findViewById(R.id.forums_comment_description);

            // Lets readers select and copy the comment text.
            mPostTextView.setTextIsSelectable(true);
        }

        @Override
        public void onClick(View v) {
            if (adapter.itemClickListener != null) {
                adapter.itemClickListener.onItemClick(v, getLayoutPosition());
            }
        }

        public void bindView(PosterComment cmt) {
            // The comment stores only a user id, and the author details come from posterRefs.
            ForumUser usr = adapter.posterRefs.getUserById(cmt.userId);

            ForumsMainAdapter.loadUserName(usr, mUsrNameView, context);
            ForumsMainAdapter.loadUserIcon(usr, mUsrIconView, context);

            mPostTextView.setText(cmt.body);

            mPostTimeView.setText(adapter.getDisplayDateTime(cmt.createdAt, context));
        }
    }
}
