/*
 * Shows a paged list of recommended channels, where each null entry in the list is drawn as a
 * loading row instead of a channel. The constructor attaches a scroll listener to the
 * RecyclerView. On a downward scroll near the end of the list, that listener calls onLoadMore once
 * and then blocks further calls until setLoaded is called. Channel rows show the thumbnail, name
 * with a badge, a one-line status, and a follow button whose text, color and background depend on
 * a ProfilesUtils lookup. updateChannelsData only swaps the list reference and does not notify the
 * RecyclerView itself.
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

public class FeaturedChannelsAllAdapter
        extends RecyclerView.Adapter {
    /**
     * View type for null entries; it only has to differ from TYPE_CONTENT, and onCreateViewHolder
     * maps it to the loading layout.
     */
    private static final int TYPE_LOADING = -2147483647;
    private static final int TYPE_CONTENT = 1;

    private final String logTag = this.getClass().getSimpleName();

    private Context context;
    private OnFeaturedChannelsAllListener listener;

    private List<RecommendedFriendsData> channels;

    /**
     * Guards against repeated load requests; the scroll listener sets it and setLoaded clears it.
     */
    private boolean loadInProgress;
    /**
     * Rows from the end at which loading starts: with 20 rows and the last visible at position 15,
     * 20 <= 15 + 5 triggers a load, while position 14 does not.
     */
    private int visibleThreshold = 5;
    private int lastVisiblePosition, itemCount;

    public interface OnFeaturedChannelsAllListener {
        void onLoadMore();
        void onUserRowItemClick(View userView, String title, int position);
    }

    public FeaturedChannelsAllAdapter(Context context, List<RecommendedFriendsData> channels, RecyclerView recyclerView) {
        this.context = context;
        this.channels = channels;

        // The RecyclerView must already have a LinearLayoutManager (or a subclass) set; any other
        // manager fails this cast, and a missing one leaves null for the listener to use.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls are checked, so scrolling up or a zero-delta callback
                // after layout never requests more data.
                if (dy > 0) {
                    itemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    if (!loadInProgress && (itemCount <= lastVisiblePosition + visibleThreshold)) {
                        if (listener != null)
                            listener.onLoadMore();
                        // The flag stays true until setLoaded, so one threshold crossing yields a
                        // single onLoadMore however many scroll events follow.
                        loadInProgress = true;
                    }
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View v;
        switch (viewType) {
            case TYPE_LOADING:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_loading, parent, false);
                viewHolder = new LoadingViewHolder(v);
                break;
            case TYPE_CONTENT:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search_n_recommend_users, parent, false);
                viewHolder = new ContentViewHolder(v);
                break;
            default:
                throw new IllegalArgumentException();
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Loading rows have nothing to bind; only channel rows are filled.
        if (holder instanceof ContentViewHolder) {
            ContentViewHolder vh = (ContentViewHolder) holder;
            RecommendedFriendsData data = channels.get(position);
            // One lookup by the channel's id decides the follow button's label, text color and
            // background below.
            boolean isFollow = ProfilesUtils.isMayKnowUserByDalmemexID(context, data.getId());
            vh.iconView.load(data.getThumbnailUrl());
            vh.titleView.setText(data.getDisplayName());
            // Puts the badge drawable at the end (right) of the title and none on the other sides.
            vh.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bg_youtube_badge, 0);
            vh.subtitleView.setText(data.getStatusMessage());
            // The subtitle is forced to a single 14sp line, cut with an ellipsis at the end, on
            // every bind.
            vh.subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            vh.subtitleView.setMaxLines(1);
            vh.subtitleView.setLines(1);
            vh.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
            vh.followButton.setText(isFollow ? R.string.following_channel : R.string.follow_channel);
            vh.followButton.setTextColor(ContextCompat.getColorStateList(context, isFollow ? R.color.white : R.color.btn_text_color_fill));
            vh.followButton.setBackground(ContextCompat.getDrawable(context, isFollow ? R.drawable.rounded_button_inverse_7dp : R.drawable.rounded_button_7dp));


        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the loading row, so callers append null to show the spinner and
        // remove it after the page arrives.
        return (channels.get(position) != null) ? TYPE_CONTENT : TYPE_LOADING;
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both report zero rows.
        return channels != null && !channels.isEmpty() ? channels.size() : 0;
    }

    public class ContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ExtendedImageView iconView;
        EmojiTextView titleView;
        EmojiSubscriberView subtitleView;
        TextView followButton;

        public ContentViewHolder(View itemView) {
            super(itemView);
            iconView = (ExtendedImageView) itemView.findViewById(R.id.subject_icon);
            titleView = (EmojiTextView) itemView.findViewById(R.id.contact_title);
            subtitleView = (EmojiSubscriberView) itemView.findViewById(R.id.contact_subtitle);
            followButton = (TextView) itemView.findViewById(R.id.btn_add_subscribe);

            followButton.setVisibility(View.VISIBLE);
            followButton.setOnClickListener(this);
            // The whole row and the follow button share one handler; the clicked view passed on
            // lets the listener tell them apart.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The title is read back from the bound view rather than the data list, together with
            // the holder's current adapter position.
            listener.onUserRowItemClick(v, titleView.getText().toString(), getAdapterPosition());
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void updateChannelsData(List<RecommendedFriendsData> data) {
        channels = data;
    }

    /**
     * Re-arms the scroll trigger so the next approach to the end can call onLoadMore again.
     */
    public void setLoaded() {
        loadInProgress = false;
    }

    public void setOnFeaturedChannelsAllListener(OnFeaturedChannelsAllListener listener) {
        this.listener = listener;
    }
}
