/*
 * Feeds a RecyclerView of forum topics laid out as one header row, then one row per PosterTopic,
 * then an optional loading footer, so adapter position p shows dataset index p-1. Item rows look
 * up the poster and the latest commenter through a PosterRefs instance shared by all holders. They
 * fill in text, counts and like state, then show up to two images, a YouTube thumbnail and a link
 * taken from the topic's contents. Callers replace or append the list and can patch single topics
 * by id; the patch methods return the adapter position to refresh, while setisFooterExist sends
 * its own change notification. Clicks on rows and their sub-views all go to one listener, together
 * with the layout position.
 */
package com.dalmemex.client.widget;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import com.dalmemex.client.forums.data.ForumComment;
import com.dalmemex.client.forums.data.ForumTopic;
import com.dalmemex.util.YoutubeHelper;
import unnamed.ImageLoadCallback;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.forums.PosterRefs;
import com.dalmemex.client.forums.data.ForumUser;
import com.dalmemex.client.forums.data.PosterTopic;
import com.dalmemex.client.widget.callback.DalmemexRecyclerViewInterFace;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.util.EmojiUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyDateUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ForumsMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private final String TAG = "ForumsMainAdapter";

	/**
	 * Index i is shown at adapter position i+1 because position 0 is always the header. setDataset
	 * can make this null, and the count and view-type methods handle that.
	 */
	private List<PosterTopic> dataset = new ArrayList<PosterTopic>();
	/**
	 * One user lookup shared by every ViewHolder, used to resolve both topic author ids and
	 * comment author ids.
	 */
	PosterRefs posterRefs = new PosterRefs();
	private int selectedIndex = -1;
	DalmemexRecyclerViewInterFace.OnItemClickListener onItemClickListener;
	
	private final int VIEW_TYPE_HEADER = 0;
	private final int VIEW_TYPE_ITEM = 1;
	private final int VIEW_TYPE_FOOTER = 2;
	
	/**
	 * Added directly into getItemCount, so it must stay 0 or 1.
	 */
	private int footerState = 0; // 0:no 1:need
	/**
	 * Read only when binding the header: 1 shows it at wrap-content height, 0 keeps an invisible
	 * 42dp spacer, and any other value shrinks it to an invisible 1px row.
	 */
	private int category = 0;

	public ForumsMainAdapter() {}
	
	public void setCategory(int category) {
		this.category = category;
	}
	
	/**
	 * Notifies before footerState changes, so getItemCount() still returns the old count. With 5
	 * topics, adding the footer reports an insert at 6, which is the footer's new slot; removing
	 * it runs while the count is 7 and reports position 6. Returns early when the state already
	 * matches, so repeated calls send no duplicate notifications.
	 */
	public void setisFooterExist(boolean need) {
		boolean isFooterExist = (footerState == 1);	//true:存在 false: 不存在
		if(isFooterExist == need) return;
		if(need) {
			Log.d(TAG, "setisFooterExist:true:" + getItemCount());
			notifyItemInserted(getItemCount());
		} else {
			Log.d(TAG, "setisFooterExist:false:" + getItemCount());
			notifyItemRemoved(getItemCount() - 1);
		}
		footerState = (need ? 1 : 0);
	}
	
	public void setOnItemClickListener(DalmemexRecyclerViewInterFace.OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}
	
	/**
	 * Returns null for the header and footer positions. Position 3, for example, returns dataset
	 * index 2.
	 */
	public PosterTopic getDataByPosition(int pos) {
		if(getItemViewType(pos) == VIEW_TYPE_ITEM) {
			return dataset.get(pos-1);
		} else {
			return null;
		}
	}

	/**
	 * Replaces the first topic whose id matches and returns its adapter position (index + 1), or
	 * -1 if none matches. It sends no notification, so the caller must refresh that position.
	 */
	public int setDataByForumPost(PosterTopic topic) {
		for (int i = 0; i < dataset.size(); i++) {
			PosterTopic t = dataset.get(i);
			if (t != null && t.id == topic.id) {
				dataset.set(i, topic);
				return (i + 1);
			}
		}
		return -1;
	}
	
	/**
	 * Changes the matching topic in place rather than replacing it, and returns its adapter
	 * position or -1. The caller must notify or call redrawLike.
	 */
	public int setLikeCountByForumId(int topicId, int starCount, boolean bLike) {
		for (int i = 0; i < dataset.size(); i++) {
			PosterTopic t = dataset.get(i);
			if (t != null && t.id == topicId) {
				t.bLike = bLike;
				t.starCount = starCount;
				return (i + 1);
			}
		}
		return -1;
	}
	
	/**
	 * Only acts when root is the like layout itself. The id check lets callers pass any clicked
	 * view without harm.
	 */
	public void redrawLike(View root, boolean bLike, int count) {
		if (root == null || root.getId() != R.id.team_profile_like_layout) {
			return;
		}
		ImageView image = (ImageView)root.findViewById(R.id.team_profile_like_iv);
		image.setImageResource(bLike ? R.drawable.ucv_like : R.drawable.ucv_without_like);
		TextView text = (TextView)root.findViewById(R.id.team_profile_like);
		text.setText(getCountDescription(count));
	}

	public int getDataCount() {
		if (dataset == null) {
			return 0;
		}
		return dataset.size();
	}

	public void setDataset(List<PosterTopic> list) {
		dataset = list;
	}

	/**
	 * When a list already exists, the new items are added to that same object in place. No change
	 * notification is sent.
	 */
	public void appendDataset(List<PosterTopic> list) {
		if (list == null || list.size() <= 0) {
			return;
		}
		List<PosterTopic> newList = (dataset == null ? new ArrayList<PosterTopic>() : dataset);
		newList.addAll(list);
		setDataset(newList);
	}
	
	public void setForumRefsUser(ForumUser u) {
		posterRefs.setForumRefsUser(u);
	}
	
	public ForumUser getUserById(int id) {
		return posterRefs != null ? posterRefs.getUserById(id) : null;
	}
	
	@Override
	public int getItemCount() {
		// One header row is always counted, so an empty or null dataset gives 1, or 2 when the
		// footer is on.
		return (dataset == null ? 0 : dataset.size()) + footerState + 1;
	}
	
	@Override
	public int getItemViewType(int position) {
	    // With 3 topics, position 0 is the header, positions 1–3 are items and position 4 is the
	    // footer. With a null dataset, every position above 0 maps to the footer.
	    if (position == 0) {
	        return VIEW_TYPE_HEADER;
	    }
	    if (dataset != null && position < dataset.size() + 1) {
	    	return VIEW_TYPE_ITEM;
	    }
        return VIEW_TYPE_FOOTER; 
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder vh = null;

		switch (viewType) {
		case VIEW_TYPE_HEADER:
			View hd = LayoutInflater.from(parent.getContext()).inflate(R.layout.forums_main_header, parent, false);
			vh = new ForumsMainAdapter.LoadHeaderViewHolder(this, hd, parent.getContext());
			break;
		case VIEW_TYPE_ITEM:
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.forums_item, parent, false);
			vh = new ForumsMainAdapter.ViewHolder(this, v, parent.getWidth(), parent.getContext());
			break;
		case VIEW_TYPE_FOOTER:
			View ft = LayoutInflater.from(parent.getContext()).inflate(R.layout.forums_list_footer, parent, false);
			vh = new ForumsMainAdapter.LoadFooterViewHolder(this, ft, parent.getContext());
			break;
		default:
			throw new IllegalArgumentException();

		}

		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vholder, int position) {
		switch(getItemViewType(position)) {
		case VIEW_TYPE_HEADER:
			Log.d(TAG, "onBindViewHolder() position=" + position + " header");
			ForumsMainAdapter.LoadHeaderViewHolder vhh = (ForumsMainAdapter.LoadHeaderViewHolder) vholder;
			if(category == 1) {
				ViewGroup.LayoutParams params = vhh.itemView.getLayoutParams();
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				vhh.itemView.setLayoutParams(params);
				vhh.itemView.setVisibility(View.VISIBLE);
			} else {
				if(category == 0) {
					ViewGroup.LayoutParams params = vhh.itemView.getLayoutParams();
					// Converts 42dp to pixels for the current screen density, for example 126px at
					// density 3.0.
					int headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
														42/*dp*/, vhh.mContext.getResources().getDisplayMetrics());
					params.height = headerHeight;
					vhh.itemView.setLayoutParams(params);
					vhh.itemView.setVisibility(View.INVISIBLE);
				} else {
					ViewGroup.LayoutParams params = vhh.itemView.getLayoutParams();
					params.height = 1;
					vhh.itemView.setLayoutParams(params);
					vhh.itemView.setVisibility(View.INVISIBLE);
				}
			}
			break;
		case VIEW_TYPE_ITEM:
			// A null topic keeps its slot but is hidden with GONE.
			PosterTopic t = getDataByPosition(position);
			ForumsMainAdapter.ViewHolder vhi = (ForumsMainAdapter.ViewHolder) vholder;
			if (t != null) {
				Log.d(TAG, "onBindViewHolder() position=" + position + " topic=" + t.id);
				vhi.bindView(t);
				vhi.itemView.setVisibility(View.VISIBLE);
			} else {
				vhi.itemView.setVisibility(View.GONE);
			}
			break;
		// The footer has nothing to bind; its progress bar stays as it was inflated.
		case VIEW_TYPE_FOOTER:

			break;
		default:
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Builds a placeholder first. If the name starts with a non-emoji character, a text drawable
	 * is made from the name and number; otherwise the no-image drawable is used. That placeholder
	 * is shown directly when there is no thumbnail, or while Picasso loads it. The user, which may
	 * be null, is stored as the view tag so click handlers can read it.
	 */
	public static void loadUserIcon(ForumUser u, ImageView image, Context context) {
		if (image == null) {
			return;
		}
		
		if (u != null) {
			String name = u.name;
			Drawable draw = null;
			// The isEmpty check comes first, so charAt(0) is never called on an empty name.
			if (!TextUtils.isEmpty(name) && EmojiUtils.isNotEmojiCharacter(name.charAt(0))) {
				draw = ProfileManager.drawTextToDrawable(MainApplication.getInstance(), name, u.dalmemexNumber, false);
			} else {
				draw = ContextCompat.getDrawable(context, R.drawable.dalmemex_noimage);
			}
			
			if(TextUtils.isEmpty(u.thumbnail)) {
				image.setImageDrawable(draw);
			} else {
				// Only URLs containing "facebook" are switched from http to https; other URLs are
				// used as given.
				String url =  (u.thumbnail.contains("facebook") ? u.thumbnail.replace("http://", "https://") : u.thumbnail);
				Picasso.with(MainApplication.getInstance())
					.load(url)
					.placeholder(draw)
					.into(image);
			}
		} else {
			image.setImageResource(R.drawable.dalmemex_noimage);
		}
		
		image.setTag(u);
	}
	
	/**
	 * Uses the first enabled, visible account. Its stored thumbnail bitmap is preferred, then a
	 * text drawable from the profile name, then the no-image drawable.
	 */
	public static void loadSelfUserIcon(ImageView image, Context context) {
		if (image == null || context == null) {
			return;
		}
		
		List<String> dalmemexNums = AccountsUtils.getEnabledVisibleDalmemexNum(context);
		if(dalmemexNums == null || dalmemexNums.size() <= 0) {
			image.setImageResource(R.drawable.dalmemex_noimage);	
			return;
		}

		String dalmemexNum = dalmemexNums.get(0);
		ProfileItem item = new ProfileManager(context).getAccount(context, dalmemexNum);
		Bitmap pic = item.getThumbnail(context);
   		if (pic != null) {
   			image.setImageBitmap(pic);
   		} else {
   			String name = item.getProfileName();
   			Drawable draw = null;
			if (!TextUtils.isEmpty(name) && EmojiUtils.isNotEmojiCharacter(name.charAt(0))) {
				draw = ProfileManager.drawTextToDrawable(MainApplication.getInstance(), name, dalmemexNum, false);
				image.setImageDrawable(draw);
			} else {
				image.setImageResource(R.drawable.dalmemex_noimage);
			}
   		}
	}
	
	/**
	 * The name falls back to dalmemexId, then to the default partner name when both are empty.
	 */
	public static void loadUserName(ForumUser u, TextView text, Context context) {
		if (text == null) {
			return;
		}
		
		String name = null;
		if(u != null) {
			if(!TextUtils.isEmpty(u.name)) {
				name = u.name;
			} else {
				name = u.dalmemexId;
			}
		}
		if (TextUtils.isEmpty(name)) {
			name = context.getString(R.string.str_xtra_default_partner_init_name);
		}
		ViewUtils.setEmojiText(text, name, false);
		text.setTag(u);
	}
	
	/**
	 * Shows an empty name when context is null. Shows the default partner name when no enabled
	 * visible account exists; otherwise shows the first account's profile name.
	 */
	public static void loadSelfUserName(TextView text, Context context) {
		if (text == null) {
			return;
		}
		
		String name = "";
		if (context != null) {
			List<String> dalmemexNums = AccountsUtils.getEnabledVisibleDalmemexNum(context);
			if(dalmemexNums == null || dalmemexNums.size() <= 0) {
				name = context.getString(R.string.str_xtra_default_partner_init_name);			
			} else {
				String dalmemexNum = dalmemexNums.get(0);
				ProfileItem item = new ProfileManager(context).getAccount(context, dalmemexNum);
				name = item.getProfileName();
			}
		}
	   
   		ViewUtils.setEmojiText(text, name, false);
	}
	
	/**
	 * Integer division truncates: 1,500 gives "1k", 2,345,678 gives "2m", and anything from
	 * 999,000,000 up is capped at "999m". Negative values fall through unchanged.
	 */
	public String getCountDescription(int count) {
		if (count >= 999000000) {
			return "999m";
		} else if (count >= 1000000) {
			return Integer.toString(count / 1000000) + "m";
		} else if (count >= 1000) {
			return Integer.toString(count / 1000) + "k";
		} else {
			return Integer.toString(count);
		}
	}
	
	/**
	 * An empty or null timestamp returns "" without being parsed.
	 */
	public String getDisplayDateTime(String iso, Context context) {
		if (TextUtils.isEmpty(iso)) {
			return "";
		} else {
			long ms = MyDateUtils.iso8601ToMs(iso);
			return MyDateUtils.getTimeOrDateString(context, ms);
		}
	}

	/**
	 * Holds the views of one topic row, looked up once when the holder is created. The holder
	 * registers itself as the click listener for the row, the user icon, the video thumbnail, the
	 * like and comment layouts, each image slot and the last-comment icon.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder implements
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

		public ViewHolder(ForumsMainAdapter adapter, View root, int width, Context context) {
			super(root);
			this.adapter = adapter;
			this.context = context;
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

		/**
		 * Passes the clicked view, so the listener tells targets apart by view id. The layout
		 * position includes the header offset, so the listener should resolve it with
		 * getDataByPosition.
		 */
		@Override
		public void onClick(View v) {
			if (adapter.onItemClickListener != null) {
				adapter.onItemClickListener.onItemClick(v, getLayoutPosition());
			}
		}
	
		/**
		 * Holders are recycled, so every view is set on each bind. The author, text, counts and
		 * like icon are refreshed; the last-comment block is shown or hidden; and media views are
		 * hidden before contents are applied.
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

			// These resets must run before the contents loop, or a recycled row would keep showing
			// the previous topic's link, images or play icon.
			mPostContentUrlView.setVisibility(View.GONE);
			for (int i = 0; i < mPostContentImageLayout.getChildCount(); i++) {
				mPostContentImageLayout.getChildAt(i).setVisibility(View.GONE);
			}
			mPostPlayVideoView.setVisibility(View.GONE);
		
			// Invalid entries are skipped. Only the first two valid images are loaded, though
			// imgCnt counts them all. Each YouTube or URL entry writes to one shared view, so the
			// last such entry wins.
			if (t.contents != null && t.contents.length > 0) {
				int imgCnt = 0;
				for(ForumTopic.Content c : t.contents) {
					if(!c.valid()) {
						continue;
					}
				
					switch(c.type) {
				    case ForumTopic.Content.TYPE_YOUTUBE:
				    	loadVideo(c.src);
				    	break;
				    case ForumTopic.Content.TYPE_IMAGE:
				    	if (imgCnt < 2) {
				    		loadImage(imgCnt, c.src);  
						}
				    	imgCnt++;
				    	break;
				    case ForumTopic.Content.TYPE_URL:
				    	showUrl(c.src);
				    	break;
				    }
				}
			}
		}
	
		/**
		 * The URL is HTML-encoded before it is placed in the href, and the link text is always
		 * "Hyperlink". LinkMovementMethod makes the span respond to taps.
		 */
		private void showUrl(String url) {
			TextView urlText = mPostContentUrlView;
			if (!TextUtils.isEmpty(url)) {
				urlText.setText(Html
						.fromHtml("<a href=\""
								+ TextUtils.htmlEncode(url)
								+ "\">Hyperlink</a> "));
				urlText.setMovementMethod(LinkMovementMethod.getInstance());
				urlText.setVisibility(View.VISIBLE);
			}
		}
	
		/**
		 * Slot n must exist in the image layout, so slot indices at or beyond its child count are
		 * ignored. The slot's progress bar is shown and an ImageLoadCallback receives this holder
		 * and the slot index. The image is resized to a width-by-width square and centre-cropped;
		 * ic_error is shown if loading fails.
		 */
		private void loadImage(int n, String url) {
			LinearLayout layout = mPostContentImageLayout;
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
	
		/**
		 * Derives the thumbnail URL from the extracted video id and falls back to the default
		 * drawable when that URL is empty. The play overlay is shown whenever the source URL is
		 * non-empty, even if no thumbnail loads.
		 */
		private void loadVideo(String url) {
			ImageView video = mPostContentVideoView;
			if (!TextUtils.isEmpty(url)) {
				String videoId = YoutubeHelper
						.extractYTId(url);
				String thumbUrl = YoutubeHelper
						.formatYTThumnailUrl(videoId);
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

	/**
	 * Keeps the context so onBindViewHolder can convert the 42dp header height using the display
	 * metrics.
	 */
	public static class LoadHeaderViewHolder extends RecyclerView.ViewHolder {
		final ForumsMainAdapter adapter;
		public Context mContext;
	
		public LoadHeaderViewHolder(ForumsMainAdapter adapter, View view, Context context){
			super(view);
			this.adapter = adapter;
			mContext = context;
		}
	}

	/**
	 * Keeps a reference to the footer's progress bar; the adapter itself never changes it.
	 */
	public static class LoadFooterViewHolder extends RecyclerView.ViewHolder {
		final ForumsMainAdapter adapter;
		public ProgressBar mLoadPrgsBar = null;
	
	    public LoadFooterViewHolder(ForumsMainAdapter adapter, View view , Context context){
	        super(view);
	        this.adapter = adapter;
	        mLoadPrgsBar = (ProgressBar) view.findViewById(R.id.progressBar);
	    }
	}
}
