/*
 * Builds the rows of an account list. The first row is a fixed entry titled with the own_chatboxes
 * string and given no uuid. It is followed by one row per given uuid, in order, each with a
 * profile name and thumbnail looked up through AccountsUtils. setmAccountItem rebuilds the same
 * shape from a new uuid list but does not notify observers itself. getView shows each row's name
 * and thumbnail, plus a uuid label that is either a fixed string for uuids starting with "*" or
 * "fb", or the raw uuid.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.client.R;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.util.AccountsItem;
import com.dalmemex.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

import unnamed.ChatUserViewHolder;

public class ChatsFragmentUserAdapter extends BaseAdapter {

    private String tag = "ChatsFragmentUserAdapter";
    private List<AccountsItem> accountItems = new ArrayList<>();

    private LayoutInflater layoutInflater;

    /**
     * Duplicate uuids in enableUuids produce duplicate rows, since no filtering is done; an empty
     * list leaves only the leading fixed entry.
     */
    public ChatsFragmentUserAdapter(Context context, List<String> enableUuids) {
        layoutInflater = LayoutInflater.from(context);
        AccountsItem accountsItem = new AccountsItem();
        accountsItem.setProfile_name(context.getString(R.string.own_chatboxes));
        accountItems.add(accountsItem);
        for (String uuid : enableUuids) {
            AccountsItem userAccountsItem = new AccountsItem();
            userAccountsItem.setProfile_name(AccountsUtils.getProfileName(context, uuid));
            userAccountsItem.setUuid(uuid);
            userAccountsItem.setThumbnail(AccountsUtils.getThumbnail(context, uuid));
            accountItems.add(userAccountsItem);
        }
    }

    /**
     * Returns the live list rather than a copy, so a caller's changes alter the rows directly.
     */
    public List<AccountsItem> getmAccountItem() {
        return accountItems;
    }

    /**
     * The new list is fully built before it replaces the old one, so lookups that throw leave the
     * current rows in place.
     */
    public void setmAccountItem(Context context, List<String> enableUuids) {
        List<AccountsItem> changeAccountItems = new ArrayList<>();
        AccountsItem accountsItem = new AccountsItem();
        accountsItem.setProfile_name(context.getString(R.string.own_chatboxes));
        changeAccountItems.add(accountsItem);
        for (String uuid : enableUuids) {

            AccountsItem userAccountsItem = new AccountsItem();
            userAccountsItem.setProfile_name(AccountsUtils.getProfileName(context, uuid));
            userAccountsItem.setUuid(uuid);
            userAccountsItem.setThumbnail(AccountsUtils.getThumbnail(context, uuid));
            changeAccountItems.add(userAccountsItem);
        }
        // Clearing first also empties any list a caller obtained earlier from getmAccountItem; the
        // field then points at the freshly built list.
        accountItems.clear();
        accountItems = changeAccountItems;
    }

    @Override
    public int getCount() {
        return accountItems == null ? 0 : accountItems.size();
    }

    @Override
    public AccountsItem getItem(int position) {
        return accountItems == null ? null : accountItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatUserViewHolder holder = null;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.dalmemex_listview_chat_usrs_item, parent, false);
            holder = new ChatUserViewHolder();
            holder.thumbnailView = (ImageView) convertView.findViewById(R.id.account_image);
            holder.nameView = (TextView) convertView.findViewById(R.id.account_name);
            holder.uuidView = (TextView) convertView.findViewById(R.id.uuid);
            convertView.setTag(holder);
        } else {
            holder = (ChatUserViewHolder) convertView.getTag();
            // Only a reused view passes its thumbnail to ImageUtil.resetImageView, before the new
            // bitmap is set below.
            ImageUtil.resetImageView(holder.thumbnailView);
        }

        String name = accountItems.get(position).getProfile_name();
        String uuid = accountItems.get(position).getUuid();

        holder.nameView.setText(name);
        holder.thumbnailView.setImageBitmap(accountItems.get(position).getThumbnail());
        // Prefixes are checked in order. For example, "*123" shows the dalmemex_uuid string,
        // "fb42" shows the ichaatz_uuid string, and "abc" shows "abc" itself.
        if (uuid.startsWith("*")) {
            holder.uuidView.setText(R.string.dalmemex_uuid);
        } else if (uuid.startsWith("fb")) {
            holder.uuidView.setText(R.string.ichaatz_uuid);
        } else {
            holder.uuidView.setText(uuid);
        }

        // Visibility is set on every bind, so a recycled view is hidden for an empty uuid and
        // shown again for a non-empty one.
        int visibility = TextUtils.isEmpty(uuid) ? View.GONE : View.VISIBLE;
        holder.uuidView.setVisibility(visibility);

        return convertView;
    }
}
