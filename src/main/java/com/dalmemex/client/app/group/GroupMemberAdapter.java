/*
 * Shows the group being created as one list: a header view at position 0, one row per member, and
 * a footer view at the last position. The item count always adds two to the member count, and
 * member rows read index position minus one. Long-pressing a member row passes that contact to the
 * registered listener.
 */
package com.dalmemex.client.app.group;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmemex.R;
import com.dalmemex.client.app.contact.ContactAdapterRevamp;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.client.widget.view.ExtendedImageView;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty and is replaced, not copied, by setData.
     */
    private List<ContactAdapterRevamp.ContactItem> members = new ArrayList<>();

    private View headerView;
    private View footerView;
    private OnItemLongClickListener listener;

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
    }

    public void setListener(OnItemLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and footer holders wrap the single views given to the setters; only member rows
        // are inflated for each holder.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0:
                holder = new HeaderHolder(headerView);
                break;

            case 1:
                holder = new FooterHolder(footerView);
                break;

            case 2:
                holder = new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_group_info, parent, false));
                break;

            default:
                throw new IllegalArgumentException();
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 2:
                // Position 1 maps to index 0 because the header takes position 0.
                ContactAdapterRevamp.ContactItem member = members.get(position - 1);
                ItemHolder itemHolder = (ItemHolder) holder;
                if (member != null) {
                    itemHolder.icon.load(member.thumbnailUrl);
                    itemHolder.title.setText(member.name);
                    itemHolder.subtitle.setText(member.status);
                }
                break;

            default:
                break;
        }
    }

    public void setData(List<ContactAdapterRevamp.ContactItem> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Types 0 and 1 are only given when a header or footer view is set. With three members
        // there are five items: position 0 is the header, 1 to 3 are members and 4 is the footer.
        int viewType = 2;
        if (headerView != null || footerView != null) {
            if (position == 0) {
                viewType = 0;
            } else if (position == getItemCount() - 1) {
                viewType = 1;
            }
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        return members.size() + 2;
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(ContactAdapterRevamp.ContactItem member);
    }

    class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View header) {
            super(header);
        }
    }

    class FooterHolder extends RecyclerView.ViewHolder {
        FooterHolder(View footer) {
            super(footer);
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {

        protected ExtendedImageView icon;
        protected EmojiTextView title;
        protected EmojiTextView subtitle;

        public ItemHolder(View view) {
            super(view);
            icon = (ExtendedImageView) ViewUtils.findViewById(view, R.id.contact_icon);
            title = (EmojiTextView) ViewUtils.findViewById(view, R.id.contact_title);
            subtitle = (EmojiTextView) ViewUtils.findViewById(view, R.id.contact_subtitle);
            // The admin marker is hidden on every member row.
            ViewUtils.findViewById(view, R.id.contact_admin).setVisibility(View.GONE);
            view.setOnLongClickListener(this);
        }

        @Override
        public boolean onLongClick(View v) {
            // Uses the holder's current position minus one, the same offset as onBindViewHolder.
            ContactAdapterRevamp.ContactItem member = members.get(getAdapterPosition() - 1);
            listener.onItemLongClick(member);
            // Returning false leaves the long press unconsumed.
            return false;
        }
    }
}
