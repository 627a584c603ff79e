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

/** The members picked for a new group; each row's remove button reaches the screen's onClick. */
public class NewGroupMemberAdapter extends BaseAdapter {
    private final Context context;
    private final List<ProfileItem> members;

    public NewGroupMemberAdapter(Context context, List<ProfileItem> members) {
        this.context = context;
        this.members = members;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_new_group_member, parent, false);
            convertView.findViewById(R.id.contact_subtitle).setVisibility(View.GONE);
        }
        ProfileItem item = members.get(position);
        ((TextView) convertView.findViewById(R.id.contact_title)).setText(item.getProfileName());
        ProfileManager.setProfileThumbnail(context, (ImageView) convertView.findViewById(R.id.contact_icon), item);
        return convertView;
    }
}
