/*
 * Builds a sectioned contacts list from separate friend and invitee lists, adding a Facebook/share
 * switcher row, an optional externally supplied "may know" view, headers, a divider and
 * placeholder rows. Each setter stores its input and calls rebuildItems, which flattens everything
 * into one list of Item objects whose type field is the RecyclerView view type. Friend rows can
 * carry an online-status icon. setOnlineJidList updates that icon and notifies only the rows whose
 * icon changed. A null friend or invitee list produces a placeholder row, while an empty list adds
 * nothing for that section. Row and button clicks are routed to a single OnItemClickListener.
 */
package com.dalmemex.client.widget;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.dalmemex.R;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.widget.view.ExtendedImageView;

import java.util.ArrayList;
import java.util.List;

public class FriendsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Flat row list rebuilt by rebuildItems; positions in the RecyclerView index directly into it.
     */
    private List<Item> items=new ArrayList<>();
    private List<FriendItem> friends=new ArrayList<>();
    private List<InviteeItem> invitees=new ArrayList<>();
    private OnItemClickListener listener;
    private View mayKnowView;
    private boolean facebookLinked;

    /**
     * Base row model; rows with no data of their own, such as headers, divider and placeholders,
     * are plain Item instances holding only their view type.
     */
    public static class Item {
        public final int type;
        Item(int type) {
            this.type=type;
        }
    }

    public static class InviteeItem extends Item implements Comparable<InviteeItem> {
        public String phoneNumber;
        public String name;
        public String description;
        public int friendCount;
        public boolean pending;

        /**
         * Visibility values derived from pending by setPending and applied directly to the two
         * buttons on bind.
         */
        int inviteVisibility;
        int resendVisibility;

        public InviteeItem() {
            super(ITEM_INVITEE);
        }

        public InviteeItem(String phoneNumber, String name, String description, int friendCount, boolean pending) {
            super(ITEM_INVITEE);
            this.phoneNumber=phoneNumber;
            this.name=name;
            this.description=description;
            this.friendCount=friendCount;
            setPending(pending);
        }

        /**
         * Keeps the two button visibilities exclusive: pending shows only resend, otherwise only
         * invite.
         */
        public void setPending(boolean value) {
            pending=value;
            inviteVisibility=value ? View.GONE : View.VISIBLE;
            resendVisibility=value ? View.VISIBLE : View.GONE;
        }

        public void setDescription(String value) {
            description=value;
        }

        @Override
        public boolean equals(Object object) {
            // Equality is by phone number alone, so two invitees with the same number but
            // different names or counts are equal.
            return object!=null && object instanceof InviteeItem
                    && ((InviteeItem) object).phoneNumber.equals(phoneNumber);
        }

        @Override
        public int compareTo(@NonNull InviteeItem item) {
            // Items with friends sort before items without them, and everything else sorts by name
            // ignoring case. For example, counts 3 and 0 give 0 - 3 = -3, so the first comes
            // first. Counts 3 and 7 fall through to the name comparison, so a nonzero count does
            // not rank by size.
            return (friendCount==0)^(item.friendCount==0)
                    ? item.friendCount-friendCount
                    : name.compareToIgnoreCase(item.name);
        }
    }

    public static class FriendItem extends Item implements Comparable<FriendItem> {
        /**
         * Badge drawn at the end of the title; 0 means no badge.
         */
        @DrawableRes
        final int badgeRes;

        public String chatId;
        public String name;
        public String status;
        public String thumbnailUrl;

        /**
         * Status icon resource. It stays 0 (no icon) for users built with offline false, and
         * setOnlineJidList skips those users.
         */
        @DrawableRes
        int statusIconRes;

        public FriendItem(ProfileItem item) {
            this(item.chatId, item.getProfileName(), item.getProfileStatus(), item.getThumbnailUrl(),
                    item.isBroadcastUser(),
                    !item.isBroadcastUser() && !item.isDalmemexTeamUser());
        }

        public FriendItem(String chatId, String name, String status, String thumbnailUrl,
                          boolean broadcastUser, boolean offline) {
            super(ITEM_FRIEND);
            this.chatId=chatId;
            this.name=name;
            this.status=status;
            this.thumbnailUrl=thumbnailUrl;
            this.badgeRes=broadcastUser ? R.drawable.bg_youtube_badge : 0;
            // When offline is false the status icon stays unset, so isOnline reports false and the
            // row shows no status background.
            if (offline) setOnline(false);
        }

        public boolean isOnline() {
            // Online is inferred from which drawable is stored, so an item without a status icon
            // is never online.
            return statusIconRes==R.drawable.online_status_bg;
        }

        public void setOnline(boolean online) {
            statusIconRes=online ? R.drawable.online_status_bg : R.drawable.offline_status_bg;
        }

        @Override
        public int compareTo(@NonNull FriendItem item) {
            return name.compareToIgnoreCase(item.name);
        }
    }

    class SwitcherItem extends Item {
        /**
         * Index of the ViewSwitcher child to show: 1 when Facebook is linked, otherwise 0.
         */
        int displayedChild;

        SwitcherItem(int displayedChild) {
            super(ITEM_SWITCHER);
            this.displayedChild=displayedChild;
        }
    }

    /**
     * View types; ITEM_FRIEND, ITEM_INVITEE and ITEM_SWITCHER are also the type values stored by
     * the matching Item subclasses.
     */
    private static final int ITEM_HEADER_MY = 0;
    private static final int ITEM_FRIEND = 1;
    private static final int ITEM_HEADER_INVITEES = 2;
    private static final int ITEM_INVITEE = 3;
    private static final int ITEM_DIVIDER = 4;
    private static final int ITEM_NO_FRIENDS = 5;
    private static final int ITEM_NO_PERMISSION = 6;
    private static final int ITEM_MAY_KNOW = 7;
    private static final int ITEM_SWITCHER = 8;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder=null;
        LayoutInflater inflater=LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case ITEM_FRIEND:
                holder=new FriendHolder(inflater.inflate(R.layout.list_item_friend_contact_info, parent, false));
                break;
            case ITEM_INVITEE:
                holder=new InviteeHolder(inflater.inflate(R.layout.list_item_invitee, parent, false));
                break;
            case ITEM_HEADER_MY:
                holder=new PlainHolder(inflater.inflate(R.layout.list_header_friends, parent, false));
                break;
            case ITEM_HEADER_INVITEES:
                holder=new PlainHolder(inflater.inflate(R.layout.list_header_invitees, parent, false));
                break;
            case ITEM_DIVIDER:
                holder=new PlainHolder(inflater.inflate(R.layout.list_divider, parent, false));
                break;
            case ITEM_NO_FRIENDS:
                holder=new PlainHolder(inflater.inflate(R.layout.list_item_no_friends, parent, false));
                break;
            case ITEM_NO_PERMISSION:
                holder=new PermissionHolder(inflater.inflate(R.layout.widget_invitee_no_permission, parent, false));
                break;
            case ITEM_MAY_KNOW:
                // Wraps the externally supplied view instead of inflating; rebuildItems adds at
                // most one may-know row.
                holder=new PlainHolder(mayKnowView);
                break;
            case ITEM_SWITCHER:
                holder=new SwitcherHolder(inflater.
                        inflate(R.layout.list_item_facebook_and_share_switcher, parent, false));
                break;
            default:
                throw new IllegalArgumentException();
        }

        return holder;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Friend rows drop their loaded image and status drawable so a recycled holder does not
        // show the previous friend.
        switch (holder.getItemViewType()) {
            case ITEM_FRIEND:
                FriendHolder friendHolder=(FriendHolder) holder;
                friendHolder.iconView.clear();
                friendHolder.onlineStatusView.setImageDrawable(null);
                break;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Rows not listed here, such as headers, divider, placeholders and the may-know view, have
        // no per-item data to bind.
        switch (viewHolder.getItemViewType()) {
            case ITEM_FRIEND:
                FriendItem item=(FriendItem) items.get(position);
                FriendHolder holder=(FriendHolder) viewHolder;
                holder.titleView.setText(item.name);
                holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.badgeRes, 0);
                holder.subtitleView.setText(item.status);
                holder.iconView.load(item.thumbnailUrl);
                holder.onlineStatusView.setBackgroundResource(item.statusIconRes);
                break;
            case ITEM_INVITEE:
                InviteeItem invitee=(InviteeItem) items.get(position);
                InviteeHolder inviteeHolder=(InviteeHolder) viewHolder;
                inviteeHolder.nameView.setText(invitee.name);
                inviteeHolder.descriptionView.setText(invitee.description);
                inviteeHolder.inviteButton.setVisibility(invitee.inviteVisibility);
                inviteeHolder.resendButton.setVisibility(invitee.resendVisibility);
                break;
            case ITEM_SWITCHER:
                SwitcherItem switcherItem=(SwitcherItem) items.get(position);
                SwitcherHolder switcherHolder=(SwitcherHolder) viewHolder;
                switcherHolder.switcher.setDisplayedChild(switcherItem.displayedChild);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    public void setOnlineJidList(List<String> jids) {
        // A null list is treated as empty, which marks every friend that has a status icon as
        // offline.
        if (jids==null) jids=new ArrayList<>();
        if (friends==null) return;
        for (FriendItem item : friends) {
            // Friends without a status icon are left untouched.
            if (item.statusIconRes==0) continue;
            int statusIconRes=item.statusIconRes;
            item.setOnline(jids.contains(item.chatId));
            // Only real changes notify. For example, a friend with chatId "a" shown offline with
            // jids ["a"] switches to the online drawable, and its row at items.indexOf(item) is
            // redrawn. This works because items holds the same FriendItem objects as friends.
            if (item.statusIconRes!=statusIconRes) {
                notifyItemChanged(items.indexOf(item));
            }
        }
    }

    public List<String> getOnlineJidList() {
        List<String> jids=new ArrayList<>();
        if (friends==null) return jids;
        for (FriendItem item : friends) {
            // Collects the chat ids of friends whose stored icon is the online drawable.
            if (item.isOnline())
                jids.add(item.chatId);
        }
        return jids;
    }

    public void setMayKnowView(View mayKnowView) {
        this.mayKnowView = mayKnowView;
        rebuildItems();
        // Adding or removing the may-know row shifts every later position, so the whole list is
        // refreshed.
        notifyDataSetChanged();
    }

    public void setFacebookLinked(boolean value) {
        facebookLinked=value;
        rebuildItems();
        // The switcher is always the first row, so only position 0 needs redrawing after the
        // rebuild.
        notifyItemChanged(0);
    }

    class FriendHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        EmojiTextView titleView;
        EmojiTextView subtitleView;
        ExtendedImageView iconView;
        ImageView onlineStatusView;

        FriendHolder(View itemView) {
            super(itemView);
            titleView=(EmojiTextView) itemView.findViewById(R.id.contact_title);
            subtitleView=(EmojiTextView) itemView.findViewById(R.id.contact_subtitle);
            iconView=(ExtendedImageView) itemView.findViewById(R.id.subject_icon);
            onlineStatusView=(ImageView) itemView.findViewById(R.id.online_status);
            onlineStatusView.setVisibility(View.VISIBLE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position=getAdapterPosition();
            // Skips taps on a holder whose row has been removed or not yet laid out.
            if (position==RecyclerView.NO_POSITION) return;
            Item item=items.get(position);
            if (listener!=null)
                listener.onFriendItemClick(position, (FriendItem) item);
        }
    }

    class InviteeHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView nameView;
        TextView descriptionView;
        View inviteButton;
        View resendButton;

        InviteeHolder(View itemView) {
            super(itemView);
            nameView=(TextView) itemView.findViewById(R.id.tv_name);
            descriptionView=(TextView) itemView.findViewById(R.id.tv_description);
            inviteButton=itemView.findViewById(R.id.btn_invite);
            resendButton=itemView.findViewById(R.id.btn_resend);
            inviteButton.setOnClickListener(this);
            resendButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position=getAdapterPosition();
            if (position==RecyclerView.NO_POSITION) return;
            Item item=items.get(position);
            switch (view.getId()) {
                case R.id.btn_invite:
                // Invite and resend share one callback; the listener gets the item, whose pending
                // flag shows which button was visible.
                case R.id.btn_resend:
                    if (listener!=null)
                        listener.onInviteeItemClick(position, (InviteeItem) item);
                    break;
            }
        }
    }

    class PlainHolder extends RecyclerView.ViewHolder {
        PlainHolder(View itemView) { super(itemView); }
    }

    class PermissionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View permissionButton;

        PermissionHolder(View itemView) {
            super(itemView);
            permissionButton=itemView.findViewById(R.id.btn_permission_request);
            permissionButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener!=null)
                listener.onRequestPermissionClick(view);
        }
    }

    class SwitcherHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ViewSwitcher switcher;

        SwitcherHolder(View itemView) {
            super(itemView);
            switcher=(ViewSwitcher) itemView.findViewById(R.id.view_switcher);
            switcher.findViewById(R.id.btn_find_facebook_friends).setOnClickListener(this);
            switcher.findViewById(R.id.btn_share_dalmemex).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_find_facebook_friends:
                // Both switcher children lead to the same callback, whichever one is currently
                // displayed.
                case R.id.btn_share_dalmemex:
                    if (listener!=null)
                        listener.onFacebookAndShareSwitchClick();
                    break;
            }
        }
    }

    public interface OnItemClickListener {
        void onFacebookAndShareSwitchClick();
        void onFriendItemClick(int position, FriendItem friend);
        void onInviteeItemClick(int position, InviteeItem invitee);
        void onRequestPermissionClick(View button);
    }

    public List<FriendItem> getFriends() {
        // Returns the live list. Changing the fields of its items shows up on the next bind, but
        // adding or removing entries does not change the rows until setFriends is called.
        return friends;
    }

    public void setFriends(List<FriendItem> value) {
        // Null means the no-friends placeholder and an empty list means no friend rows;
        // setInvitees treats null and empty the same way.
        friends=value;
        rebuildItems();
        notifyDataSetChanged();
    }

    public List<InviteeItem> getInvitees() {
        return invitees;
    }

    public void setInvitees(List<InviteeItem> value) {
        invitees=value;
        rebuildItems();
        notifyDataSetChanged();
    }

    /**
     * Row order is: switcher, optional may-know row, friends section, divider, invitee header,
     * invitee section. For example, with no may-know view, two friends and no invitees, the rows
     * are switcher, header, friend, friend, divider, invitee header (6 rows). The list is built
     * locally and assigned at the end, so the field always holds a complete list.
     */
    private void rebuildItems() {
        List<Item> items=new ArrayList<>();
        items.add(new SwitcherItem(facebookLinked ? 1 : 0));
        if (mayKnowView!=null)
            items.add(new Item(ITEM_MAY_KNOW));

        if (friends==null) {
            items.add(new Item(ITEM_NO_FRIENDS));
        } else if (!friends.isEmpty()) {
            items.add(new Item(ITEM_HEADER_MY));
            items.addAll(friends);
        }

        items.add(new Item(ITEM_DIVIDER));
        items.add(new Item(ITEM_HEADER_INVITEES));

        if (invitees==null) {
            items.add(new Item(ITEM_NO_PERMISSION));
        } else if (!invitees.isEmpty()) {
            items.addAll(invitees);
        }

        this.items=items;
    }

    public void setOnItemClickListener(OnItemClickListener value) {
        listener=value;
    }
}
