package com.dalmemex.client.widget;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Me tab's linked accounts: one row per phone number, then the Facebook row (linked or not).
 * Taps go to the Callback with the row's number or Facebook id.
 */
public class ProfileListAdapter extends RecyclerView.Adapter<ProfileListAdapter.Holder> {

    public interface Callback {
        /**
         * facebookId is empty when no Facebook account is linked.
         */
        void onFacebookItemClick(View view, int position, String facebookId);

        void onPhoneNumberItemClick(View view, int position, String phoneNumber);
    }

    private final List<String> phoneNumbers = new ArrayList<>();
    private String facebookId;
    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
        notifyDataSetChanged();
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<String> numbers) {
        phoneNumbers.clear();
        if (numbers != null) {
            phoneNumbers.addAll(numbers);
        }
        notifyDataSetChanged();
    }

    public void removePhoneNumber(String number) {
        if (phoneNumbers.remove(number)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return phoneNumbers.size() + 1;
    }

    private boolean isFacebookRow(int position) {
        return position == phoneNumbers.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_profile_link, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        if (isFacebookRow(position)) {
            boolean linked = !TextUtils.isEmpty(facebookId);
            holder.iconView.setImageResource(R.drawable.ic_profile_link_facebook);
            holder.titleView.setText(R.string.profile_link_facebook_title);
            holder.subtitleView.setText(linked ? R.string.profile_link_facebook_linked
                    : R.string.profile_link_facebook_not_linked);
        } else {
            holder.iconView.setImageResource(R.drawable.ic_profile_link_phone);
            holder.titleView.setText(phoneNumbers.get(position));
            holder.subtitleView.setText(R.string.profile_link_phone_number);
        }
    }

    class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView iconView;
        final TextView titleView;
        final TextView subtitleView;

        Holder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.profile_link_icon);
            titleView = (TextView) itemView.findViewById(R.id.profile_link_title);
            subtitleView = (TextView) itemView.findViewById(R.id.profile_link_subtitle);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (callback == null || position == RecyclerView.NO_POSITION) {
                return;
            }
            if (isFacebookRow(position)) {
                callback.onFacebookItemClick(v, position, facebookId);
            } else {
                callback.onPhoneNumberItemClick(v, position, phoneNumbers.get(position));
            }
        }
    }
}
