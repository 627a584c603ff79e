/*
 * Feeds a RecyclerView two account rows, the name and then the status, each shown as a fixed title
 * over the stored value. setInfo replaces both values and redraws the list; until it is called,
 * the list has no rows. Row clicks go to a listener held through a weak reference, chosen by the
 * clicked row's view type.
 */
package com.dalmemex.client.app.info.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmemex.R;
import com.dalmemex.client.emoji.view.EmojiTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AccountInfoAdapter extends RecyclerView.Adapter<AccountInfoAdapter.Holder> {
    private final int TYPE_NAME = 0;
    private final int TYPE_STATUS = 1;

    private String accountName;
    private String accountStatus;
    private List<String> infoItems;

    /**
     * Weak, so the adapter does not keep the listener alive. Clicks are dropped before a listener
     * is set or after it has been collected.
     */
    private WeakReference<AccountInfoEventListener> listenerRef;

    public AccountInfoAdapter() {
        infoItems = new ArrayList<>();
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private EmojiTextView titleView;
        private EmojiTextView subtitleView;

        public Holder(View itemView) {
            super(itemView);
            titleView = (EmojiTextView) itemView.findViewById(R.id.tv_title);
            subtitleView = (EmojiTextView) itemView.findViewById(R.id.tv_subtitle);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (null != listenerRef) {
                AccountInfoEventListener listener = listenerRef.get();

                if (listener != null) {
                    switch (getItemViewType()) {
                        case TYPE_NAME:
                            listener.onAccountNameClick();
                            break;
                        case TYPE_STATUS:
                            listener.onAccountStatusClick();
                            break;
                    }
                }
            }
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_account_info, parent, false));
    }

    /**
     * Both types read the value at the same position, so infoItems must hold the name at 0 and the
     * status at 1, as setInfo builds it.
     */
    @Override
    public void onBindViewHolder(Holder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_NAME:
                holder.titleView.setText(R.string.your_name);
                holder.subtitleView.setText(infoItems.get(position));
                break;
            case TYPE_STATUS:
                holder.titleView.setText(R.string.your_status);
                holder.subtitleView.setText(infoItems.get(position));
                break;
        }
    }

    public void setInfo(String name, String status) {
        accountName = name;
        accountStatus = status;

        infoItems.clear();
        infoItems.add(accountName);
        infoItems.add(accountStatus);
        notifyDataSetChanged();
    }

    public void setAccountInfoEventListener(AccountInfoEventListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public int getItemCount() {
        return infoItems.size();
    }

    /**
     * Only position 0 is the name row; every other position counts as a status row.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_NAME : TYPE_STATUS;
    }

    public interface AccountInfoEventListener {
        void onAccountNameClick();

        void onAccountStatusClick();
    }
}
