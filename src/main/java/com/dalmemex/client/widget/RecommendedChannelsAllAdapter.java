/*
 * Adapts a list of recommended channel entries into RecyclerView rows: a header at position 0,
 * then one content row per entry, or a loading row where the entry is null. Every content lookup
 * and click turns adapter position p into list index p-1 to step over the header. The constructor
 * hooks a scroll listener onto the given RecyclerView. That listener calls the load-more listener
 * when a downward scroll nears the end, then blocks further calls until setLoaded clears the
 * loading flag. updateChannelsData only swaps the list reference and does not notify the adapter.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.emoji.view.EmojiSubscriberView;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.response.RecommendedFriendsData;
import com.dalmemex.provider.util.ProfilesUtils;

import java.util.List;

@Deprecated
public class RecommendedChannelsAllAdapter extends RecyclerView.Adapter {

	/**
	 * The header and loading types sit at Integer.MIN_VALUE and just above it, far from the
	 * content type 1, so the three values stay distinct.
	 */
	private static final int VIEW_TYPE_HEADER = Integer.MIN_VALUE;
	private static final int VIEW_TYPE_CONTENT = 1;
	private static final int VIEW_TYPE_LOADING = Integer.MIN_VALUE + 1;

	private final String simpleName = getClass().getSimpleName();

	private Context context;
	private List<RecommendedFriendsData> channels;
	private OnItemClickListener userRowClickListener;
	private boolean useHeader;

	private int itemCount, lastVisiblePosition;
	/**
	 * Set once a load-more trigger fires and cleared only by setLoaded, so a burst of scroll
	 * events calls onLoadMore at most once per load.
	 */
	private boolean loading;
	/**
	 * How many positions short of the end the last visible row may be before loading starts.
	 */
	private int visibleThreshold = 5;

	private OnLoadMoreListener loadMoreListener;

	/**
	 * Both the follow button and the whole row send clicks to the same onClick, so the listener
	 * can tell them apart only by the view it receives.
	 */
	public class ContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		ExtendedImageView avatar;
		EmojiTextView title;
		EmojiSubscriberView subtitle;

		TextView followButton;

		public ContentViewHolder(View itemView) {
			super(itemView);
			avatar = (ExtendedImageView) itemView.findViewById(R.id.subject_icon);
			title = (EmojiTextView) itemView.findViewById(R.id.contact_title);
			subtitle = (EmojiSubscriberView) itemView.findViewById(R.id.contact_subtitle);
			followButton = (TextView) itemView.findViewById(R.id.btn_add_subscribe);
			followButton.setVisibility(View.VISIBLE);
			followButton.setOnClickListener(this);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Subtracts one for the header so the listener gets a list index: the first channel,
			// at layout position 1, is reported as 0. The title passed along is whatever text the
			// row currently shows.
			userRowClickListener.onUserRowItemClick(v, title.getText().toString(),
					getLayoutPosition()-1);
		}

	}

	/**
	 * Text and size are set once at creation because onBindViewHolder skips header holders; the
	 * size is read through the outer adapter's context.
	 */
	public class HeaderViewHolder extends RecyclerView.ViewHolder {

		TextView headerText;

		public HeaderViewHolder(View itemView) {
			super(itemView);
			headerText = (TextView) itemView.findViewById(R.id.tv_header);
			headerText.setText(R.string.channel_see_all_title);
			// getDimension already returns pixels, so the unit is PX to avoid scaling the value a
			// second time.
			headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					context.getResources().getDimension(R.dimen.list_header_size_14dp));
		}

	}

	public class LoadingViewHolder extends RecyclerView.ViewHolder {

		public LoadingViewHolder(View itemView) {
			super(itemView);
		}

	}

	public RecommendedChannelsAllAdapter(Context context, List<RecommendedFriendsData> channels,
										 RecyclerView mRecyclerView) {
		this.context = context;
		this.channels = channels;

		// The RecyclerView must already have a LinearLayoutManager when this runs; the listener
		// keeps this reference and queries it on every downward scroll.
		final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				if (dy > 0) {
					itemCount = linearLayoutManager.getItemCount();
					lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();

					// itemCount includes the header row. Example: 20 channels give 21 items; with
					// the last visible position at 16, 21 <= 16 + 5 holds and loading starts.
					if (!loading && itemCount <= (lastVisiblePosition + visibleThreshold)) {
						if (loadMoreListener != null) {
							loadMoreListener.onLoadMore();
						}
						// Set even when no listener is registered, so loading stays blocked until
						// setLoaded is called.
						loading = true;
					}
				}
			}
		});
	}

	/**
	 * Inflate layouts based on the item type.
	 * @param parent
	 * @param viewType
     * @return
     */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		RecyclerView.ViewHolder viewHolder = null;
		switch (viewType) {
			case VIEW_TYPE_HEADER:
				viewHolder = new HeaderViewHolder(
						LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_header, parent, false));
				break;
			case VIEW_TYPE_LOADING:
				viewHolder = new LoadingViewHolder(
						LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_item_loading, parent, false));
				break;
			case VIEW_TYPE_CONTENT:
				viewHolder = new ContentViewHolder(LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_item_search_n_recommend_users, parent, false));
				break;
		}
		return viewHolder;
	}

	/**
	 * Bind view holder based on item view type.
	 * @param holder
	 * @param position
     */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof ContentViewHolder) {
			ContentViewHolder viewHolder = (ContentViewHolder) holder;
			// Looked up by the entry's id; the result picks the follow button's text, text colour
			// and background below.
			boolean isChannel = ProfilesUtils.isMayKnowUserByDalmemexID(context, channels.get(position - 1).getId());
			viewHolder.avatar.load(channels.get(position - 1).getThumbnailUrl());
			viewHolder.title.setText(channels.get(position-1).getDisplayName());
			viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bg_youtube_badge, 0);

			viewHolder.subtitle.setText(channels.get(position-1).getStatusMessage());
			// Size, line count and ellipsis are reapplied on each bind because holders are reused
			// between rows.
			viewHolder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			viewHolder.subtitle.setMaxLines(1);
			viewHolder.subtitle.setLines(1);
			viewHolder.subtitle.setEllipsize(TextUtils.TruncateAt.END);
			viewHolder.followButton.setText(isChannel ? R.string.following_channel : R.string.follow_channel);
			viewHolder.followButton.setTextColor(ContextCompat.getColorStateList(context,
					isChannel ? R.color.white : R.color.btn_text_color_fill));
			viewHolder.followButton.setBackground(ContextCompat.getDrawable(context,
					isChannel ? R.drawable.rounded_button_inverse_7dp : R.drawable.rounded_button_7dp));
		}
	}

	/**
	 * View types based on given position.
	 * @param position
     * @return
     */
	@Override
	public int getItemViewType(int position) {
		// Position 0 is always the header; other positions read entry position-1, and a null entry
		// yields a loading row. Example: [a, b, null] gives header, content, content, loading.
		return (position == 0) ? VIEW_TYPE_HEADER :
				(channels.get(position - 1) != null) ? VIEW_TYPE_CONTENT : VIEW_TYPE_LOADING;
	}

	@Override
	public int getItemCount() {
		// A null or empty list yields no rows at all, not even the header; otherwise there is one
		// extra row for the header, so 3 entries give 4 rows.
		return (channels == null || channels.isEmpty()) ? 0 : channels.size() + 1;
	}

	/**
	 * Update data of this adapter.
	 *
	 * @param channels
     */
	public void updateChannelsData(List<RecommendedFriendsData> channels) {
		this.channels = channels;
	}

	public void setUseHeader(boolean useHeader) {
		this.useHeader = useHeader;
	}

	/**
	 * Re-arms the scroll trigger; call it once the requested page has been added.
	 */
	public void setLoaded() {
		loading = false;
	}

	public void setOnUserRowItemClickListener(OnItemClickListener listener) {
		this.userRowClickListener = listener;
	}

	public interface OnItemClickListener {
		void onUserRowItemClick(View v, String title, int position);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
		this.loadMoreListener = loadMoreListener;
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

}
