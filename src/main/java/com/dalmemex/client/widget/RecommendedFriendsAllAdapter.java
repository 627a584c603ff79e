/*
 * Lists recommended friends under a header row, with a loading row for any null entry and a
 * subtitle naming mutual friends. Adapter position p maps to list index p-1 throughout binding,
 * view types and clicks. A scroll listener attached in the constructor calls the listener's
 * onLoadMore when a downward scroll nears the end, then holds off until setLoaded. updateDataSet
 * supplies both the list and the user-data map. The map starts null and is read for every content
 * row bound, and the method does not notify the adapter.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.dalmemex.edge.response.RefsResponse;
import com.dalmemex.provider.util.ProfilesUtils;

import java.util.List;
import java.util.Map;

public class RecommendedFriendsAllAdapter extends RecyclerView.Adapter {

	private static final int VIEW_TYPE_HEADER = Integer.MIN_VALUE;
	private static final int VIEW_TYPE_CONTENT = 1;
	private static final int VIEW_TYPE_LOADING = Integer.MIN_VALUE + 1;

	private final String simpleName = getClass().getSimpleName();

	private Context context;
	private List<RecommendedFriendsData> friends;
	/**
	 * Maps a user id to its data; mutual-friend ids with no entry here are left out of the
	 * subtitle.
	 */
	private Map<String, RefsResponse.UserData> userDataMap;
	private OnRecommendedFriendsAllListener listener;
	private boolean useHeader;

	private int itemCount, lastVisiblePosition;
	/**
	 * Set when onLoadMore fires and cleared only by setLoaded, which limits requests to one per
	 * load.
	 */
	private boolean loading;
	private int visibleThreshold = 5;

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
			// getAdapterPosition minus one for the header gives the list index, so the first
			// friend reports 0.
			listener.onUserRowItemClick(v, title.getText().toString(),
					getAdapterPosition()-1);
		}
	}

	public class HeaderViewHolder extends RecyclerView.ViewHolder {

		TextView headerText;

		public HeaderViewHolder(View itemView) {
			super(itemView);
			headerText = (TextView) itemView.findViewById(R.id.tv_header);
			headerText.setText(R.string.recommended_friends_see_all_title);
			// Pixel size from getDimension, set once at creation because onBindViewHolder skips
			// header holders.
			headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					context.getResources().getDimension(R.dimen.list_header_size_14dp));
		}
	}

	public class LoadingViewHolder extends RecyclerView.ViewHolder {
		public LoadingViewHolder(View itemView) {
			super(itemView);
		}
	}

	public RecommendedFriendsAllAdapter(Context context, List<RecommendedFriendsData> friends,
									  RecyclerView mRecyclerView) {
		this.context = context;
		this.friends = friends;

		// The RecyclerView must already hold a LinearLayoutManager; the listener queries it on
		// every downward scroll.
		final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				if (dy > 0) {
					itemCount = linearLayoutManager.getItemCount();
					lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();

					// Example: 12 friends plus the header give 13 items; once the last visible
					// position reaches 8, 13 <= 8 + 5 holds and a load is requested.
					if (!loading && itemCount <= (lastVisiblePosition + visibleThreshold)) {
						if (listener != null) {
							listener.onLoadMore();
						}
						// Set even with no listener, so further triggers wait for setLoaded.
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
			default:
				// An unknown view type throws instead of returning a null holder.
				throw new IllegalArgumentException();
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
			// Decides the add button's text, colour and background below.
			boolean mayKnowUser = ProfilesUtils.isMayKnowUserByDalmemexID(context, friends.get(position - 1).getId());
			viewHolder.avatar.load(friends.get(position - 1).getThumbnailUrl());
			viewHolder.title.setText(friends.get(position-1).getDisplayName());

			StringBuilder builder = new StringBuilder();
			// Joins the display names of mutual friends found in the map with ", "; e.g. ids u1,
			// u2, u3 where u2 is missing yield "A, C" from u1 and u3.
			for (String userId : friends.get(position - 1).getCfUserIds()) {
				if (userDataMap.get(userId) != null) {
					if (builder.length() != 0) {
						builder.append(", ");
					}
					builder.append(userDataMap.get(userId).displayName);
				}
			}

			// With no names found the subtitle is cleared; otherwise the names are wrapped in the
			// mutual_friends_body string.
			viewHolder.subtitle.setText(builder.toString().isEmpty() ? null :
					context.getString(R.string.mutual_friends_body, builder.toString()));

			viewHolder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			viewHolder.followButton.setText(mayKnowUser ? R.string.added_user : R.string.add_user);
			viewHolder.followButton.setTextColor(ContextCompat.getColorStateList(context,
					mayKnowUser ? R.color.white : R.color.btn_text_color_fill));
			viewHolder.followButton.setBackground(ContextCompat.getDrawable(context,
					mayKnowUser ? R.drawable.rounded_button_inverse_7dp : R.drawable.rounded_button_7dp));
		}
	}

	/**
	 * View types based on given position.
	 * @param position
     * @return
     */
	@Override
	public int getItemViewType(int position) {
		// Header at 0; otherwise entry position-1, where a null entry means a loading row.
		return (position == 0) ? VIEW_TYPE_HEADER :
				(friends.get(position - 1) != null) ? VIEW_TYPE_CONTENT : VIEW_TYPE_LOADING;
	}

	@Override
	public int getItemCount() {
		// No rows at all for a null or empty list; otherwise one extra row for the header.
		return (friends == null || friends.isEmpty()) ? 0 : friends.size() + 1;
	}

	/**
	 * Update data of this adapter.
	 *
	 * @param friends
     */
	public void updateDataSet(List<RecommendedFriendsData> friends, Map<String, RefsResponse.UserData> userDataMap) {
		this.friends = friends;
		this.userDataMap = userDataMap;
	}

	public void setUseHeader(boolean useHeader) {
		this.useHeader = useHeader;
	}

	/**
	 * Re-arms the scroll trigger after a requested page arrives.
	 */
	public void setLoaded() {
		loading = false;
	}

	/**
	 * Set {@code OnRecommendedFriendsAllListener}.
	 *
	 * @param listener
	 */
	public void setOnRecommendedFriendsAllListener(OnRecommendedFriendsAllListener listener) {
		this.listener = listener;
	}

	public interface OnRecommendedFriendsAllListener {
		/**
		 * position is the list index with the header already subtracted.
		 */
		void onUserRowItemClick(View v, String title, int position);

		void onLoadMore();
	}
}
