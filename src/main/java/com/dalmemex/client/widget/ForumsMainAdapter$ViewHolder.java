package com.dalmemex.client.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.forums.data.ForumComment;
import com.dalmemex.client.forums.data.ForumTopic;
import com.dalmemex.client.forums.data.ForumUser;
import com.dalmemex.client.forums.data.PosterTopic;
import com.dalmemex.util.YoutubeHelper;
import com.squareup.picasso.Picasso;

import unnamed.ImageLoadCallback;

/**
 * Binds one topic row. Every clickable child reports to the adapter's listener with the layout
 * position, which counts the header, so getDataByPosition maps it back to a topic.
 */
public class ForumsMainAdapter$ViewHolder extends RecyclerView.ViewHolder implements
		View.OnClickListener {
	final ForumsMainAdapter adapter;
	public TextView mUsrNameView;
	public ImageView mUsrIconView;
	public TextView mPostTimeView;
	public TextView mPostTextView;
	public TextView mPostTextDescriptionView;
	public TextView mPostContentUrlView;
	public ImageView mPostContentVideoView;
	public LinearLayout mPostContentImageLayout;
	// いいね
	public ImageView mLikeView;
	public TextView mCountLike;
	// コメント
	public TextView mCountComment;

	public TextView mLastCommentUsrNameView;
	public ImageView mLastCommentUsrIconView;
	public TextView mLastCommentTimeView;
	public TextView mLastCommentTextView;

	public View mPostPlayVideoView;
	public View mLastCommentLayout;
	public RelativeLayout mLayoutLike;
	private Context context;
	private int width;

	public ForumsMainAdapter$ViewHolder(ForumsMainAdapter adapter, View root, int width, Context context) {
		super(root);
		this.adapter = adapter;
		this.context = context;
		// The parent's width, used as the square size that post images are resized and cropped to.
		this.width = width;
		root.setOnClickListener(this);

		mUsrNameView = (TextView) root.findViewById(R.id.name_text);
		mUsrIconView = (ImageView) root.findViewById(R.id.user_icon);
		mUsrIconView.setOnClickListener(this);
		mPostTimeView = (TextView) root.findViewById(R.id.posted_text);
		mPostTextView = (TextView) root.findViewById(R.id.post_text);
		mPostTextDescriptionView = (TextView) root
				.findViewById(R.id.post_text_description);
		mCountComment = (TextView) root.findViewById(R.id.comment_text);

		mCountLike = (TextView) root.findViewById(R.id.team_profile_like);
		mLikeView = (ImageView) root.findViewById(R.id.team_profile_like_iv);
		mPostContentUrlView = (TextView) root
				.findViewById(R.id.post_content_url_text);
		mPostContentVideoView = (ImageView) root
				.findViewById(R.id.post_content_video);
		mPostContentVideoView.setOnClickListener(this);
		mLayoutLike = (RelativeLayout) root.findViewById(R.id.team_profile_like_layout);
		mLayoutLike.setOnClickListener(this);
		root.findViewById(R.id.team_profile_comment_layout).setOnClickListener(this);

		mPostPlayVideoView = root.findViewById(R.id.play_video);
		mPostContentImageLayout = (LinearLayout) root
				.findViewById(R.id.post_content_image_layout);
		// Every image slot is clickable, including slots that are hidden.
		for (int i = 0; i < mPostContentImageLayout.getChildCount(); i++) {
			mPostContentImageLayout.getChildAt(i).setOnClickListener(this);
		}

		mLastCommentUsrNameView = (TextView) root
				.findViewById(R.id.last_comment_name_text);
		mLastCommentUsrIconView = (ImageView) root
				.findViewById(R.id.last_comment_user_icon);
		mLastCommentUsrIconView.setOnClickListener(this);
		mLastCommentTimeView = (TextView) root
				.findViewById(R.id.last_comment_posted_text);
		mLastCommentTextView = (TextView) root
				.findViewById(R.id.last_comment_post_text);
		mLastCommentLayout = root.findViewById(R.id.last_comment_layout);
	}

	@Override
	public void onClick(View v) {
		if (adapter.onItemClickListener != null) {
			// This position includes the header offset, so it is not a dataset index.
			adapter.onItemClickListener.onItemClick(v, getLayoutPosition());
		}
	}
	
	/**
	 * Holders are recycled, so every optional view has its visibility set on each bind. Otherwise
	 * content from a previously bound topic would remain.
	 */
	public void bindView(PosterTopic t) {
		ForumUser u = adapter.posterRefs.getUserById(t.userId);
		ForumsMainAdapter.loadUserName(u, mUsrNameView, context);
		ForumsMainAdapter.loadUserIcon(u, mUsrIconView, context);

		if (TextUtils.isEmpty(t.title)) {
			mPostTextView.setVisibility(View.GONE);
		} else {
			mPostTextView.setVisibility(View.VISIBLE);
			mPostTextView.setText(t.title);
		}

		if (TextUtils.isEmpty(t.description)) {
			mPostTextDescriptionView.setVisibility(View.GONE);
		} else {
			mPostTextDescriptionView.setVisibility(View.VISIBLE);
			mPostTextDescriptionView.setText(t.description);
			mPostTextDescriptionView.setMaxLines(3);
			mPostTextDescriptionView.setEllipsize(TextUtils.TruncateAt.END);
		}

		mPostTimeView.setText(adapter.getDisplayDateTime(t.createdAt, context));
		mCountComment.setText(adapter.getCountDescription(t.commentCount));
		mCountLike.setText(adapter.getCountDescription(t.starCount));
		mLikeView.setImageResource(t.bLike ? R.drawable.ucv_like : R.drawable.ucv_without_like);
		// Re-enabled on each bind so a recycled row starts with the like control clickable.
		mLayoutLike.setEnabled(true);
		
		if (t.latestComment != null) {
			ForumComment c = t.latestComment;
			u =  adapter.posterRefs.getUserById(c.userId);
			ForumsMainAdapter.loadUserName(u, mLastCommentUsrNameView, context);
			ForumsMainAdapter.loadUserIcon(u, mLastCommentUsrIconView, context);

			mLastCommentTimeView.setText(adapter.getDisplayDateTime(
					c.createdAt, context));
			mLastCommentTextView.setText(c.body);
			mLastCommentTextView.setMaxLines(3);
			mLastCommentTextView.setEllipsize(TextUtils.TruncateAt.END);
			mLastCommentLayout.setVisibility(View.VISIBLE);
		} else {
			mLastCommentLayout.setVisibility(View.GONE);
		}

		// All content views are hidden first, and only the content types present below are shown
		// again.
		mPostContentUrlView.setVisibility(View.GONE);
		for (int i = 0; i < mPostContentImageLayout.getChildCount(); i++) {
			mPostContentImageLayout.getChildAt(i).setVisibility(View.GONE);
		}
		mPostPlayVideoView.setVisibility(View.GONE);
		
		// Invalid entries and unknown types are skipped. Only the first two images fill slots,
		// though imgCnt counts them all; a third image is ignored. With several video or url
		// entries, the last one shown wins.
		if (t.contents != null && t.contents.length > 0) {
			int imgCnt = 0;
			for(ForumTopic.Content c : t.contents) {
				if(!c.valid()) {
					continue;
				}
				
				switch(c.type) {
			    case "youtube":
			    	loadVideo(c.src);
			    	break;
			    case "img":
			    	if (imgCnt < 2) {
			    		loadImage(imgCnt, c.src);  
					}
			    	imgCnt++;
			    	break;
			    case "url":
			    	showUrl(c.src);
			    	break;
			    }
			}
		}
	}
	
	private void showUrl(String url) {
		TextView urlText = mPostContentUrlView;
		if (!TextUtils.isEmpty(url)) {
			// The URL is HTML-encoded so quotes cannot break the href attribute, and the link text
			// is always "Hyperlink".
			urlText.setText(Html
					.fromHtml("<a href=\""
							+ TextUtils.htmlEncode(url)
							+ "\">Hyperlink</a> "));
			// Without this movement method, tapping the link would not open it.
			urlText.setMovementMethod(LinkMovementMethod.getInstance());
			urlText.setVisibility(View.VISIBLE);
		}
	}
	
	private void loadImage(int n, String url) {
		LinearLayout layout = mPostContentImageLayout;
		// Slot numbers beyond the layout's child count and empty URLs are ignored.
		if (n < layout.getChildCount()
				&& !TextUtils.isEmpty(url)) {
			View view = layout.getChildAt(n);
			ImageView image = (ImageView) view
					.findViewById(R.id.img);
			ProgressBar prgBar = (ProgressBar) view
					.findViewById(R.id.progress_get_img);
			if (TextUtils.isEmpty(url)) {
				image.setImageResource(R.drawable.ucv_default);
			} else {
				// The progress bar is shown before loading starts, and the callback receives this
				// holder and the slot number.
				prgBar.setVisibility(View.VISIBLE);
				Picasso.with(MainApplication.getInstance())
						.load(url)
						.error(R.drawable.ic_error)
						.resize(width, width).centerCrop()
						.into(image, new ImageLoadCallback(this, n));
			}
			view.setVisibility(View.VISIBLE);
			image.setVisibility(View.VISIBLE);
		}
	}
	
	private void loadVideo(String url) {
		ImageView video = mPostContentVideoView;
		if (!TextUtils.isEmpty(url)) {
			String videoId = YoutubeHelper
					.extractYTId(url);
			String thumbUrl = YoutubeHelper
					.formatYTThumnailUrl(videoId);
			// An empty thumbnail URL gets the default image. The play overlay is still shown
			// whenever the video URL is non-empty.
			if (TextUtils.isEmpty(thumbUrl)) {
				video.setImageResource(R.drawable.ucv_default);
			} else {
				Picasso.with(MainApplication.getInstance())
						.load(thumbUrl)
						.error(R.drawable.ic_youtube)
						.into(video);
			}
			mPostPlayVideoView.setVisibility(View.VISIBLE);
		}
	}
}
