/*
 * Shows followers in a RecyclerView, where each null entry in the list is drawn as a loading row.
 * A scroll listener added in the constructor calls the load-more listener once when a downward
 * scroll brings the last visible row within five of the end. It then waits for setLoaded before it
 * can fire again. One Holder class serves both row types and looks up only the views its type
 * needs, so binding switches on the same view type. updateFollowersList swaps the list reference
 * without notifying the RecyclerView.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dalmemex.R;
import com.dalmemex.client.emoji.view.EmojiSubscriberView;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.response.FollowersResponse;

import java.util.ArrayList;
import java.util.List;

public class FollowersAdapter extends RecyclerView.Adapter<FollowersAdapter.Holder> {

    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_LOADING = 2;

    private final String logTag = getClass().getSimpleName();

    private Context context;
    /**
     * The empty list is replaced by the constructor argument. getItemCount and getItemViewType
     * read this list directly, so it must not be null.
     */
    private List<FollowersResponse.Data> followers = new ArrayList<>();

    private OnFollowerItemClickListener itemClickListener;
    private OnFollowerLoadMoreListener loadMoreListener;

    /**
     * Set when a load is requested and cleared only by setLoaded, so one approach to the end
     * produces one onLoadMore.
     */
    private boolean loadInProgress;
    private int visibleThreshold = 5;
    /**
     * Example with the threshold of 5: 30 items and last visible position 25 gives 30 <= 30, which
     * triggers a load.
     */
    private int lastVisiblePosition, itemCount;

    public interface OnFollowerLoadMoreListener {
        void onLoadMore();
    }

    public interface OnFollowerItemClickListener {
        void onResultItemClick(int position);
    }

    public FollowersAdapter(Context context, List<FollowersResponse.Data> followerList, RecyclerView recyclerView) {
        super();
        this.context = context;
        this.followers = followerList;

        // Needs a LinearLayoutManager (or subclass) already attached to the RecyclerView before
        // this adapter is built.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolling is checked; upward or zero-delta callbacks never request
                // data.
                if(dy > 0) {
                    itemCount = layoutManager.getItemCount();
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    if (!loadInProgress && (itemCount <= lastVisiblePosition + visibleThreshold)) {
                        if (loadMoreListener != null)
                            loadMoreListener.onLoadMore();
                        // Marked in progress even without a listener, so the flag must be cleared
                        // through setLoaded.
                        loadInProgress = true;
                    }
                }
            }
        });
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Holder holder = null;
        View itemView;
        switch (viewType) {
            case VIEW_TYPE_ITEM:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_youtubers_badge, parent, false);
                holder = new Holder(itemView, viewType);
                break;
            case VIEW_TYPE_LOADING:
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_loading, parent, false);
                holder = new Holder(itemView, viewType);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Switches on the position's type, matching how the Holder was built, because loading
        // holders have no title, subtitle or icon views.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_ITEM:
                FollowersResponse.Data follow = followers.get(position);
                holder.iconView.load(follow.getThumbnailUrl());
                holder.titleView.setText(follow.getDisplayName());
                holder.subtitleView.setText(follow.getStatusMessage());
                // Status text is limited to one line and ellipsized at the end.
                holder.subtitleView.setMaxLines(1);
                holder.subtitleView.setLines(1);
                holder.subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                break;
            case VIEW_TYPE_LOADING:
                break;
        }

    }

    @Override
    public int getItemCount() {
        return followers.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries become loading rows; any non-null follower is a normal row.
        return (followers.get(position) != null) ? VIEW_TYPE_ITEM : VIEW_TYPE_LOADING;
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ExtendedImageView iconView;
        EmojiSubscriberView titleView;
        EmojiTextView subtitleView;
        ProgressBar loadingView;
        /**
         * Only VIEW_TYPE_ITEM holders fill the icon, title and subtitle fields and take row
         * clicks; loading holders only look up the progress bar.
         */
        public Holder(View itemView, int viewType) {
            super(itemView);
            switch (viewType) {
                case VIEW_TYPE_ITEM:
                    titleView = (EmojiSubscriberView) itemView.findViewById(R.id.contact_title);
                    subtitleView = (EmojiTextView) itemView.findViewById(R.id.contact_subtitle);
                    iconView = (ExtendedImageView) itemView.findViewById(R.id.subject_icon);
                    itemView.setOnClickListener(this);
                    break;
                case VIEW_TYPE_LOADING:
                    loadingView = (ProgressBar) itemView.findViewById(R.id.user_list_loading);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored until a listener is set; the position passed is the holder's
            // current adapter position.
            if (itemClickListener != null) {
                int position = getAdapterPosition();
                itemClickListener.onResultItemClick(position);
            }
        }
    }

    /**
     * Call after a page has been added so that scrolling can request the next one.
     */
    public void setLoaded() {
        loadInProgress = false;
    }

    public void updateFollowersList(List<FollowersResponse.Data> followers) {
        this.followers = followers;
    }

    public void setOnFollowerItemClickListener(OnFollowerItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnFollowerLoadMoreListener(OnFollowerLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

}
