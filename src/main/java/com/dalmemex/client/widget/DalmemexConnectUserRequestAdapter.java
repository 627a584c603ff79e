/*
 * Renders connect-request rows from a cursor with required from_uuid, data and packet_id columns
 * and optional to_uuid and date columns. getView moves the cursor to the row and caches the column
 * indexes once per cursor instance. It creates a view through newView when none is recycled, then
 * binds it. bindView parses the row's JSON data for a message and the requester's uuid, resolves
 * both the requester and the receiving account through ProfileManager, and colors the row by
 * whether the receiving account is in the enabled list. That list is loaded at construction and
 * reloaded whenever notifyDataSetChanged runs.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.client.R;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyDateUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConnectRequestViewHolder;

public class DalmemexConnectUserRequestAdapter extends CursorAdapter {
    /**
     * These start at 0 and are filled by getView the first time a given cursor is seen; the
     * to_uuid and date indexes become -1 when those columns are absent.
     */
    private int fromUuidColumn = 0;
    private int dataColumn = 0;
    private int packetIdColumn = 0;
    private int toUuidColumn = 0;
    private int dateColumn = 0;

    /**
     * The cursor whose column indexes are cached, compared by identity so that swapping in a new
     * cursor re-reads them.
     */
    private Cursor cachedCursor = null;
    private List<String> enabledAccountUuids = new ArrayList<>();
    private LayoutInflater layoutInflater;
    private ProfileManager profileManager;

    public DalmemexConnectUserRequestAdapter(Context context, Cursor cursor, ProfileManager profileManager) {
        super(context, cursor);
        this.layoutInflater = LayoutInflater.from(context);
        // mContext is the context stored by the CursorAdapter constructor called just above.
        enabledAccountUuids  = AccountsUtils.getEnabledVisibleAccountUuids(mContext);
        this.profileManager = profileManager;
    }

    @Override
    public String getItem(int position) {
        String chatUUId = "";
        Cursor cursor = getCursor();
        if (cursor != null) {
            cursor.moveToPosition(position);
            chatUUId = cursor.getString(cursor.getColumnIndexOrThrow("packet_id"));
        }
        return chatUUId;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        Cursor cursor = getCursor();
        if (cursor != null) {
            // A position outside the cursor's rows throws instead of binding stale data.
            if (!cursor.moveToPosition(pos)) {
                throw new IllegalStateException("Chats: cannot move cursor to position " + pos);
            }

            if (cachedCursor != cursor) {
                this.cachedCursor = cursor;
                // Required columns use getColumnIndexOrThrow, so a cursor lacking them fails here;
                // to_uuid and date use getColumnIndex and may yield -1.
                this.fromUuidColumn = cursor.getColumnIndexOrThrow("from_uuid");
                this.dataColumn = cursor.getColumnIndexOrThrow("data");
                this.packetIdColumn = cursor.getColumnIndexOrThrow("packet_id");
                this.toUuidColumn = cursor.getColumnIndex("to_uuid");
                this.dateColumn = cursor.getColumnIndex("date");

            }

            // A recycled view is reused as is; a new one comes from newView, which always sets the
            // holder tag checked below.
            if (view == null) {
                view = newView(mContext, cursor, parent);
            }

            if ((ConnectRequestViewHolder) view.getTag() != null) {
                this.bindView(view, mContext, cursor);
            }
        }

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final ConnectRequestViewHolder holder = (ConnectRequestViewHolder) view.getTag();
        String subjectUuid = "";
        String message = "";

        String dataString = cursor.getString(dataColumn);
        // toUuid is null when the cursor has no to_uuid column, which later makes the account
        // lookup use null and the row take the disabled color.
        String toUuid = toUuidColumn >= 0 ? cursor.getString(toUuidColumn) : null;
        // Empty data keeps both values empty. getString throws on a missing key, so a missing
        // "dalmemex_number" keeps the message but leaves subjectUuid empty.
        if (!TextUtils.isEmpty(dataString)) {
            try {
                JSONObject json = new JSONObject(dataString);
                message = json.getString("message");
                subjectUuid = json.getString("dalmemex_number");
                Log.d("DalmemexConnectUserRequestAdapter", "subjectUuid : ", subjectUuid, "message : ", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The lookup runs even when subjectUuid stayed empty because parsing failed or the data
        // was empty.
        ProfileItem userProfile = profileManager.getProfile(subjectUuid);
        Log.d("DalmemexConnectUserRequestAdapter", "userProfile.getProfileName() : ", userProfile.getProfileName(), " userProfile.getPhoneNumber() : ", userProfile.getPhoneNumber());

        profileManager.setThumbnailAndDownload(holder.avatarView, userProfile);
        // The profile name is shown, or the phone number when the name is empty.
        String name =TextUtils.isEmpty(userProfile.getProfileName())?userProfile.getPhoneNumber():userProfile.getProfileName();
        ViewUtils.setEmojiText(holder.nameView, name, false);
        ViewUtils.setEmojiText(holder.messageView, message, false);

        // When no account is found, the name is cleared and the default image set, so a recycled
        // row does not keep the previous account.
        ProfileItem account = profileManager.getAccount(context, toUuid);
        if (account != null) {
            CharSequence profileName =account.getProfileNameCs();
            if(TextUtils.isEmpty(profileName)){
                String phoneNumber =account.getPhoneNumber();
                holder.accountNameView.setText(phoneNumber);
            }else {
                holder.accountNameView.setText(profileName, account.getProfileNameCsType());
            }
            profileManager.setProfileThumbnail(mContext, holder.accountImageView, account);
        } else {
            holder.accountNameView.setText(null);
            holder.accountImageView.setImageResource(R.drawable.default_contact);
        }

        // Only positive dates are written; otherwise the date text is cleared.
        long dateMillis = dateColumn >= 0 ? cursor.getLong(dateColumn) : 0;
        if (dateMillis > 0) {
            holder.dateView.setText(MyDateUtils.getTimeOrDateString(context, dateMillis));
        } else {
            holder.dateView.setText(null);
        }

        // For example, a toUuid of "u1" with an enabled list of ["u1","u2"] gets the enabled
        // color, while an empty toUuid or an empty list gets the disabled one.
        int bgColor = isEnabledAccount(toUuid) ? R.color.enabled : R.color.disabled;
        view.setBackgroundColor(mContext.getResources().getColor(bgColor));
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        View view = layoutInflater.inflate(R.layout.dalmemex_connect_fragment_item, parent, false);
        final ConnectRequestViewHolder holder = new ConnectRequestViewHolder(null);
        holder.avatarView = (ImageView) view.findViewById(R.id.avatar);
        holder.messageView = (TextView) view.findViewById(R.id.message);
        holder.nameView = (TextView) view.findViewById(R.id.chat_user_name);
        holder.accountImageView = (ImageView) view.findViewById(R.id.to_account_image);
        holder.accountNameView = (TextView) view.findViewById(R.id.to_account_name);
        holder.dateView = (TextView) view.findViewById(R.id.date);
        // The account and icon views are hidden in every row of this list.
        view.findViewById(R.id.account).setVisibility(View.GONE);
        view.findViewById(R.id.icon).setVisibility(View.GONE);
        view.setTag(holder);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // The list is reloaded before super notifies observers, so rebinds triggered by the
        // notification see the new list.
        this.enabledAccountUuids = AccountsUtils.getEnabledVisibleAccountUuids(mContext);
        super.notifyDataSetChanged();
    }

    private boolean isEnabledAccount(String uuid) {
        // Returns false as soon as the uuid is empty or the list is null or empty; otherwise the
        // result is a plain membership test.
        return !TextUtils.isEmpty(uuid) && enabledAccountUuids != null && !enabledAccountUuids.isEmpty() && enabledAccountUuids.contains(uuid);
    }
}
