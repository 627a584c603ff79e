/*
 * Binds ProfileItem members to list_item_group_info rows. getView shows an admin label on the row
 * whose chatId matches the id from setAdmin. The row matching selfChatId shows the "you" string
 * and the current account's thumbnail. The adapter holds the constructor's list by reference and
 * reads adminChatId on every bind, so a setAdmin call shows only on the next bind.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.widget.view.ExtendedImageView;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoAdapter extends BaseAdapter {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * An empty string means no admin; the label shows only for a non-empty exact match.
     */
    private String adminChatId = "";

    private String selfChatId = "";

    /**
     * Kept in the row's tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public ExtendedImageView icon;
        public EmojiTextView titleView;
        public EmojiTextView subtitleView;
        public TextView adminView;
    }

    private final Context context;
    private List<ProfileItem> items = new ArrayList<ProfileItem>();
    private LayoutInflater inflater;

    public GroupInfoAdapter(Context context, String selfChatId, List<ProfileItem> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        this.selfChatId = selfChatId;
    }

    public void setAdmin(String adminChatId) {
        this.adminChatId = adminChatId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;

        ViewHolder viewHolder;

        if (convertView == null) {
            v = inflater.inflate(R.layout.list_item_group_info, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.icon = (ExtendedImageView) v.findViewById(R.id.contact_icon);
            viewHolder.titleView = (EmojiTextView) v.findViewById(R.id.contact_title);
            viewHolder.subtitleView = (EmojiTextView) v.findViewById(R.id.contact_subtitle);
            viewHolder.adminView = (TextView) v.findViewById(R.id.contact_admin);
            v.setTag(viewHolder);

        } else {
            v = convertView;
            viewHolder = (ViewHolder) v.getTag();
        }

        // With a single item, any touch listener on the row is removed.
        if (items.size() == 1) {
            v.setOnTouchListener(null);
        }

        ProfileItem item = items.get(position);
        String chatId = item.chatId;

        // Visibility is set in both branches because a recycled row keeps the previous row's
        // state.
        if (!TextUtils.isEmpty(adminChatId) && adminChatId.equals(chatId)) {
            viewHolder.adminView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.adminView.setVisibility(View.GONE);
        }

        //if item represents own user, replace name with 'You'
        if (!TextUtils.isEmpty(selfChatId) && selfChatId.equals(chatId)) {

            // The own row is made clickable with no click listener, so it consumes taps without
            // acting on them.
            viewHolder.titleView.setText(R.string.you);
            viewHolder.subtitleView.setText(item.getProfileStatus());
            viewHolder.icon.load(AccountManager.getInstance().getAccountInfo().getThumbnailUrl());

            v.setClickable(true);
            v.setOnClickListener(null);
            v.setOnTouchListener(null);
        } else {
            viewHolder.icon.load(item.getThumbnailUrl());
            ViewUtils.setProfileName(viewHolder.titleView, viewHolder.subtitleView, item);
            // Other rows stay non-clickable so taps reach the list's item click handling. This
            // also resets a recycled row that was last bound as the user's own row.
            v.setClickable(false);
        }

        return v;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they don't survive reordering.
        return position;
    }
}
