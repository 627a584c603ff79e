/*
 * Supplies rows for a list of blocked profiles, one inflated row per ProfileItem. Rows are
 * recycled through a holder stored as the view's tag, so the child lookups run only when a row is
 * first inflated. Each bind shows the profile name and thumbnail and stores the chat id and name
 * as tags on the remove button for its click handler to read.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;

import java.util.List;

public class BlockingAdapter extends BaseAdapter {
    private List<ProfileItem> profiles;
    private LayoutInflater inflater;
    private Context context;
    private final String tag = "BlockingAdapter";

    public BlockingAdapter(Context ctxt, List<ProfileItem> profs) {
        inflater = (LayoutInflater) ctxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = ctxt;
        profiles = profs;
    }

    @Override
    public int getCount() {
        return this.profiles.size();
    }

    @Override
    public Object getItem(int position) {
        return this.profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // -1 indicates no item
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RowHolder row = null;
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_new_member, parent, false);

            row = new RowHolder();
            row.icon = (ImageView) convertView.findViewById(R.id.contact_icon);
            row.title = (TextView) convertView.findViewById(R.id.contact_title);
            row.subtitle = (TextView) convertView.findViewById(R.id.contact_subtitle);
            // Hidden once at inflation; recycled rows keep it hidden because nothing here shows it
            // again.
            row.subtitle.setVisibility(View.GONE);
            row.removeButton = (ImageView) convertView.findViewById(R.id.btn_remove);

            convertView.setTag(row);
        } else {
            // Relies on every recycled view having come from this method, because the tag is cast
            // straight to RowHolder.
            row = (RowHolder) convertView.getTag();
        }

        if (row != null) {
            row.position = position;
        }

        ProfileItem profile = this.profiles.get(position);

        // A null list entry leaves a recycled row showing whatever it last displayed.
        if (profile != null) {
            row.title.setText(profile.getProfileName());

            ProfileManager.setProfileThumbnail(this.context, row.icon, profile);
        }
        if (row != null && profile != null) {
            row.removeButton.setTag(R.id.blocking_user_id, profile.chatId);
            row.removeButton.setTag(R.id.blocking_user_name, profile.getProfileName());
        }

        return (convertView);
    }

    /**
     * Only swaps the list reference; the caller must call notifyDataSetChanged for the view to
     * refresh.
     */
    public void setBlockData(List<ProfileItem> list) {
        this.profiles = list;
    }

    static class RowHolder {
        public ImageView icon;
        public TextView title;
        public TextView subtitle;
        public View removeButton;
        public long position;
    }
}
