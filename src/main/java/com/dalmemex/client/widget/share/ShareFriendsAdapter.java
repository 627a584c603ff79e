/*
 * Shows a checkable list of profiles for sharing, optionally led by one header row. When a header
 * view is set it takes position zero with view type 0, every other row has type 1, and profile
 * rows are read from displayObjects at the adapter position minus one. Binding marks a row checked
 * when its profile's chatId is in the selected list. Tapping a row or its checkbox reports the new
 * checked state, chatId and chat type to the toggle listener.
 */
package com.dalmemex.client.widget.share;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.widget.view.ExtendedImageView;

import java.util.ArrayList;
import java.util.List;

public class ShareFriendsAdapter extends RecyclerView.Adapter {
    private List<ProfileItem> displayObjects;
    private View headerView;
    private OnProfileItemToggleListener itemToggleListener;
    /**
     * Chat ids shown as checked; they are only read when binding, so a changed selection appears
     * on the next bind.
     */
    private List<String> selectedChatIds = new ArrayList<>();

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0 && headerView != null) {
            return new HeaderHolder(headerView);
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            return;
        }
        // Shifts past the header: with a header, adapter position 3 maps to profile index 2; the
        // header row itself never gets here because of the early return above.
        int count = headerView != null ? position - 1 : position;

        ProfileItem profileItem = getItem(count);

        Holder h = (Holder) holder;
        h.iconView.load(profileItem.getThumbnailUrl());
        h.titleView.setText(profileItem.getProfileName());

        int drawable = 0;
        if (profileItem.isBroadcastUser()) {
            drawable = R.drawable.bg_youtube_badge;
        }
        // Always set, with 0 meaning no drawable, so a recycled row does not keep the badge of a
        // broadcast user bound earlier.
        h.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);

        h.subtitleView.setText(profileItem.getProfileStatus());
        boolean isSelected = selectedChatIds.contains(profileItem.chatId);
        h.checkBox.setChecked(isSelected);
    }

    @Override
    public int getItemCount() {
        // With a header and three profiles this returns 4; with no profile list it returns 0 even
        // when a header is set, so the header is then not shown.
        if (headerView == null) {
            return displayObjects != null ? displayObjects.size() : 0;
        } else {
            return displayObjects != null ? displayObjects.size() + 1 : 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return headerView != null && position == 0 ? 0 : 1;
    }

    public ProfileItem getItem(int position) {
        return displayObjects.get(position);
    }

    /**
     * A null list becomes an empty one, so the contains checks in binding never see null; no
     * refresh is requested here.
     */
    public void setSelectedChatIdList(List<String> chatIdList) {
        this.selectedChatIds = chatIdList != null ? chatIdList : new ArrayList<>();
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyItemInserted(0);
    }

    public View getHeaderView() {
        return headerView;
    }

    public void setDisplayObjects(List<ProfileItem> displayObjects) {
        this.displayObjects = displayObjects;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnProfileItemToggleListener listener) {
        this.itemToggleListener = listener;
    }

    public int getChatType(ProfileItem profileItem) {
        // Chat type sent with each toggle: 3 for broadcast users, 0 for everyone else.
        return profileItem.isBroadcastUser() ? 3 : 0;
    }

    public class HeaderHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        /**
         * Expects the header view to contain a TextView with id tv_header and styles it as the
         * friends title, with bold text and padding taken from dimension resources.
         */
        public HeaderHolder(View itemView) {
            super(itemView);

            Context ctx = itemView.getContext();
            int pL = (int) ctx.getResources().getDimension(R.dimen.list_header_padding_horizontal);
            int pT = (int) ctx.getResources().getDimension(R.dimen.list_header_padding_vertical);
            int pB = (int) ctx.getResources().getDimension(R.dimen.friends_item_margin_vertical);

            this.titleView = (TextView) itemView.findViewById(R.id.tv_header);
            titleView.setText(R.string.friends_fragment_title);
            titleView.setTextColor(ContextCompat.getColor(ctx, R.color.manatee));
            titleView.setTypeface(null, Typeface.BOLD);
            titleView.setPadding(pL, pT, 0, pB);
        }
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ExtendedImageView iconView;
        EmojiTextView subtitleView;
        EmojiTextView titleView;
        CheckBox checkBox;

        public Holder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            this.titleView = (EmojiTextView) itemView.findViewById(R.id.contact_title);
            this.subtitleView = (EmojiTextView) itemView.findViewById(R.id.contact_subtitle);
            this.iconView = (ExtendedImageView) itemView.findViewById(R.id.subject_icon);
            this.checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            this.checkBox.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // A click on the row wrapper is forwarded to the checkbox, which toggles it and
                // comes back through the checkbox case, so both paths report the same way.
                case R.id.contact_item_wrapper:
                    checkBox.performClick();
                    break;
                case R.id.checkbox:
                    int position = this.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // The listener gets the raw adapter position, which includes the header
                        // offset, while the profile is looked up with that offset removed.
                        ProfileItem profileItem = displayObjects.get(headerView != null ? position - 1 : position);

                        if (profileItem != null && itemToggleListener != null) {
                            itemToggleListener.onProfileItemToggle(position, ((CheckBox) v).isChecked(), profileItem.chatId, getChatType(profileItem));
                        }
                    }
                    break;
            }
        }
    }
}
