/*
 * Shows recommended friends and, for some list sizes, a trailing see-all cell, choosing each row's
 * layout and the hosting RecyclerView's padding from the list size. getItemCount and
 * getItemViewType must agree on three cases: one entry uses the badge layout alone, 7 or more
 * entries add a see-all cell at index size, and 0 or 2 to 6 entries show normal cells only.
 * Binding changes the padding of the RecyclerView passed in, so that view must be set before rows
 * bind. A click lock shared by every holder drops clicks that land within 100 ms of an accepted
 * one.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalmemex.R;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.response.RecommendedFriendsData;

import java.util.List;

public class RecommendedFriendsAdapter extends RecyclerView.Adapter<RecommendedFriendsAdapter.Holder> {
    /**
     * position and length are the adapter position and the list size; userId is "0" for the
     * see-all cell.
     */
    public interface OnRecommendedFriendsListener {
        void onUserItemClick(int position, int length, String userId);
    }

    private static final int TYPE_YOUTUBER = 0;
    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_SEE_ALL = 2;

    private final String simpleName = getClass().getSimpleName();

    private List<RecommendedFriendsData> friends;
    /**
     * Shared by all holders, so one accepted click blocks clicks on every row for 100 ms.
     */
    private boolean clickLocked;

    private OnRecommendedFriendsListener listener;
    private Context context;
    /**
     * Target of the padding changes made during binding; it is the list itself, not a row view.
     */
    private RecyclerView recyclerView;

    public RecommendedFriendsAdapter(Context context, RecyclerView recyclerView) {
        this.context = context;
        this.recyclerView = recyclerView;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create a new view.
        switch (viewType) {
            case TYPE_YOUTUBER:
                return new Holder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_youtubers_badge,
                                parent, false), TYPE_YOUTUBER);
            case TYPE_NORMAL:
            case TYPE_SEE_ALL:
                return new Holder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_recommended_friends,
                                parent, false), viewType);
        }

        throw new IllegalArgumentException();
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Any position at or past the list size is the see-all cell. Its holder was built with the
        // normal-row fields, so those are the fields filled here.
        if (position >= friends.size()) {
            holder.profileThumbnail.load(R.drawable.ic_see_all_icon);
            holder.channelLabel.setVisibility(View.GONE);
            holder.name.setText(R.string.recommended_friends_see_all);
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.cadet_grey));
            return;
        }
        RecommendedFriendsData data = friends.get(position);
        if (data == null) {
            return;
        }
        switch (getItemViewType(position)) {
            case TYPE_YOUTUBER:
                final Context context = recyclerView.getContext();
                // The padding goes on the whole RecyclerView, not the row: 10 dp above and below
                // in the single-entry layout.
                recyclerView.setPadding(0, ViewUtils.dpToPx(context, 10), 0, ViewUtils.dpToPx(context, 10));
                int id = data.isSpecialUser() ? R.drawable.bg_youtube_badge : 0;

                holder.icon.load(data.getThumbnailUrl());
                holder.title.setText(data.getDisplayName());
                holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, id, 0);
                holder.subtitle.setVisibility(View.GONE);
                break;
            case TYPE_NORMAL:
                final Context context1 = recyclerView.getContext();
                // In the normal layout the list gets 16 dp of left padding and none elsewhere,
                // replacing any padding set earlier.
                recyclerView.setPadding(ViewUtils.dpToPx(context1, 16), 0, 0, 0);

                // A missing thumbnail URL falls back to a generic person icon.
                if (data.getThumbnailUrl() == null) {
                    holder.profileThumbnail.load(R.drawable.ic_action_person_circle);
                } else {
                    holder.profileThumbnail.load(data.getThumbnailUrl());
                }
                holder.channelLabel.setVisibility((data.isSpecialUser()) ? View.VISIBLE : View.GONE);
                holder.name.setText(data.getDisplayName());
                // The local context declared under the first case is still in scope here but
                // unassigned, hence context1 above and this explicit reference to the adapter's
                // field.
                holder.name.setTextColor(ContextCompat.getColor(RecommendedFriendsAdapter.this.context,
                        R.color.dark_jungle_green));
                break;
        }
    }

    @Override
    public long getItemId(int position) {
        return friends.get(position).getId().hashCode();
    }

    /**
     * Get view type by position.
     *
     * @param position
     *            The position
     * @return The view type
     */
    @Override
    public int getItemViewType(int position) {
        int size = friends.size();
        // A single entry always gets the badge layout and no see-all cell, matching getItemCount
        // returning 1.
        if (size == 1) {
            return TYPE_YOUTUBER;
        } else if (size == 10) {
            if (position == 10) {
                return TYPE_SEE_ALL;
            } else {
                return TYPE_NORMAL;
            }
        } else if (position >= 7) {
            if (position == size) {
                return TYPE_SEE_ALL;
            } else {
                return TYPE_NORMAL;
            }
        } else {
            return TYPE_NORMAL;
        }
    }

    @Override
    public int getItemCount() {
        // The constructor leaves the list null until setDisplayObject is called.
        if (friends == null) {
            return 0;
        }

        int size = friends.size();
        // Size 1 stays 1, size 10 becomes 11, other sizes of 7 or more gain one see-all cell, and
        // 0 or 2 to 6 stay unchanged.
        if (size == 1) {
            size = 1;
        } else if (size == 10) {
            size = 11;
        } else if (size >= 7) {
            size += 1;
        }
        return size;
    }

    /**
     * Set display objects and notify data changed.
     * @param friends display objects
     */
    public void setDisplayObject(List<RecommendedFriendsData> friends) {
        this.friends = friends;
        // Notifies a full refresh because the item count and the view types both depend on the new
        // size.
        notifyDataSetChanged();
    }

    /**
     * Set {@code RecyclerView}.
     *
     * @param recyclerView
     *            The {@code RecyclerView}
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * Get display list.
     *
     * @return List of {@code RecommendedFriendsData}
     */
    public List<RecommendedFriendsData> getData() {
        return friends;
    }

    /**
     * Set {@code OnRecommendedFriendsListener}.
     *
     * @param listener
     *            The {@code OnRecommendedFriendsListener}
     */
    public void setOnRecommendedFriendsListener(OnRecommendedFriendsListener listener) {
        this.listener = listener;
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * For youtube accounts.
         */
        ExtendedImageView icon;
        EmojiTextView title;
        EmojiTextView subtitle;

        /**
         * For normal accounts.
         */
        ExtendedImageView profileThumbnail;
        ImageView channelLabel;
        EmojiTextView name;

        /**
         * Only the fields for the given type are looked up and the others stay null; see-all cells
         * share the normal fields.
         */
        public Holder(View view, int type) {
            super(view);

            switch (type) {
                case TYPE_SEE_ALL:
                case TYPE_NORMAL:
                    profileThumbnail = (ExtendedImageView) view.findViewById(R.id.recommended_friends_profile_thumbnail);
                    channelLabel = (ImageView) view.findViewById(R.id.channel_label);
                    name = (EmojiTextView) view.findViewById(R.id.recommended_friends_name);
                    view.setOnClickListener(this);
                    break;
                case TYPE_YOUTUBER:
                    icon = (ExtendedImageView) view.findViewById(R.id.subject_icon);
                    title = (EmojiTextView) view.findViewById(R.id.contact_title);
                    subtitle = (EmojiTextView) view.findViewById(R.id.contact_subtitle);
                    view.setOnClickListener(this);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            if (clickLocked) {
                return;
            }

            // The lock is set before the listener check, so even clicks with no listener start the
            // 100 ms window.
            clickLocked = true;
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clickLocked = false;
                }
            }, 100);

            if (RecommendedFriendsAdapter.this.listener != null) {
                String userId;
                int position = getAdapterPosition();
                // Skips clicks that arrive while the holder has no adapter position, such as
                // during a pending data change.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The cell at index size is the see-all cell, reported with id "0".
                if (position == friends.size()) {
                    userId = "0";
                } else {
                    RecommendedFriendsData data = friends.get(position);
                    if (data == null) {
                        return;
                    }
                    userId = data.getId();
                }
                listener.onUserItemClick(getAdapterPosition(), friends.size(), userId);
            }
        }
    }

}
