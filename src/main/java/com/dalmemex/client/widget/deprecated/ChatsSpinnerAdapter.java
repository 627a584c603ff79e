/*
 * CursorAdapter for a spinner dropdown over rows that have a "uuid" column. Each uuid is resolved
 * to a ProfileItem through the application's ProfileManager, and its name, phone number and avatar
 * fill a layout that keeps its views in a holder. getView moves the cursor itself, caches the uuid
 * column index each time the cursor object changes, reuses or inflates a view, and resets the icon
 * before binding. getItem returns the uuid at a position, or null when there is no cursor or the
 * position is out of range.
 */
package com.dalmemex.client.widget.deprecated;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.util.EmojiUtils;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;

import java.util.ArrayList;
import java.util.List;

import unnamed.ProfileViewHolder2;

/**
 * Spinner adapter showing accounts with their name, phone number and avatar.
 */
public class ChatsSpinnerAdapter extends CursorAdapter {
    private String logTag = "ProfilesAdapter";

    private LayoutInflater inflater;
    private Cursor lastCursor = null;
    /**
     * bindView reads this index, so it holds only after getView has seen the current cursor.
     */
    private int uuidColumnIndex;
    /**
     * Not filled by bindView; getItem reads the uuid from the cursor row at the position.
     */
    private List<String> boundUuids = new ArrayList<String>();
    private ProfileManager profileManager;

    public ChatsSpinnerAdapter(Context context, Cursor c) {
        // false turns off auto-requery; the cursor changes only when the owner swaps it.
        super(context, c, false);
        inflater = LayoutInflater.from(context);

        // The application context must be MainApplication, or the cast throws ClassCastException.
        this.profileManager = ((MainApplication)context.getApplicationContext()).getProfileManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(logTag, "position " + position);

        Cursor cursor = getCursor();
        if (cursor != null) {
            // Moves the cursor to the certain position
            if (!cursor.moveToPosition(position)) {
                throw new IllegalStateException("Chats: cannot move cursor to position " + position);
            }
            // The comparison is by reference, so swapping in a new cursor looks up the column
            // again even if its layout is the same.
            if (lastCursor != cursor) {
                lastCursor = cursor;
                uuidColumnIndex = cursor.getColumnIndexOrThrow("uuid");
                Log.d(logTag, "mColumnAccount = " + uuidColumnIndex);
            }

            //  Gets the layout and views.
            View view;
            if (convertView == null) {
                view = newView(mContext, cursor, parent);
            } else {
                view = convertView;
            }

            ProfileViewHolder2 holder = (ProfileViewHolder2) view.getTag();
            // Only views inflated by newView carry a holder; any other view is returned without
            // being bound.
            if (holder != null) {
                ImageUtil.resetImageView(holder.icon);
                // Binds data to the view
                bindView(view, mContext, cursor);
            }
            return view;
        } else {
            // With no cursor the recycled view, which may be null, is returned as it is.
            return convertView;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.chat_normal_card_dropdown_layout, parent, false);

        ProfileViewHolder2 holder = new ProfileViewHolder2();
        holder.icon = (ImageView) view.findViewById(R.id.account_icon);
        holder.nameView = (TextView) view.findViewById(R.id.account_name);
        holder.phoneView = (TextView) view.findViewById(R.id.online_status_phone);

        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ProfileViewHolder2 holder = (ProfileViewHolder2) view.getTag();

        String uuid = cursor.getString(uuidColumnIndex);

        // Looked up again on every bind; the item is used without a null check.
        ProfileItem item = this.profileManager.getAccount(context, uuid);

        String profileName = item.getProfileName();
        String phoneNumber = item.getPhoneNumber();
        view.setBackgroundColor(context.getResources().getColor(R.color.light_grey));

        holder.nameView.setText(profileName);
        holder.phoneView.setText(phoneNumber);

        // Avatar fallback order: the stored thumbnail; else, if the name's first character is not
        // an emoji, a drawable drawn from the name and uuid (for example "Anna"); else, for an
        // empty name or a leading emoji, the grey default avatar.
        Bitmap thumbnail = item.getThumbnail(context);
        if (thumbnail != null) {
            holder.icon.setImageBitmap(thumbnail);
        } else {
            if (TextUtils.isEmpty(profileName) == false && EmojiUtils.isNotEmojiCharacter(profileName.charAt(0))) {
                Drawable drawable = ProfileManager.drawTextToDrawable(context, profileName, uuid, false);
                holder.icon.setImageDrawable(drawable);
            } else {
                holder.icon.setImageResource(R.drawable.dalmemex_avatar_grey);
            }
        }
    }

    @Override
    public String getItem(int position) {
        Cursor cursor = getCursor();
        if (cursor == null || !cursor.moveToPosition(position)) {
            return null;
        }
        // The column index is looked up on each call rather than taken from the cache that getView
        // fills.
        return cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
    }
}
