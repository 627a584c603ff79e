package com.dalmemex.client.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.controller.game.GameManager;
import com.dalmemex.provider.ChatsContract.Chats;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.DictionaryUtils;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.MyDateUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat list over ChatsUtils.getChatsWithPreview: per chat its avatar, name, online dot, last
 * message preview, time and unread count. Row ids are chat ids. The filter narrows the rows shown
 * to chats whose profile matches the search text, without a new query.
 */
public class LobbyCursorAdapter extends CursorAdapter {

    private final ProfileManager profileManager;
    private final String username;
    private List<String> onlineJids = new ArrayList<>();
    private boolean accountVisible;

    /**
     * Profile of each cursor row, by position, as of the last profile load.
     */
    private volatile List<ProfileItem> profiles = new ArrayList<>();
    /**
     * Cursor positions shown while a search is active; null shows every row.
     */
    private int[] shownPositions;
    private CharSequence filterText;
    private ChatFilter filter;

    public LobbyCursorAdapter(Context context, Cursor c) {
        super(context, c, 0);
        MainApplication app = MainApplication.getInstance();
        profileManager = app.getProfileManager();
        username = app.getConfig().username;
        loadProfiles(c);
    }

    /**
     * Shows each row's account line (when the cursor carries an account_uuid column); the lobby
     * sets this when it lists the chats of all accounts.
     */
    public void setAccountVisibility(boolean visible) {
        accountVisible = visible;
    }

    public void setOnlineJidList(List<String> jids) {
        onlineJids = jids == null ? new ArrayList<String>() : new ArrayList<>(jids);
    }

    /**
     * Number of chats in the cursor, whatever the search shows.
     */
    public int getAdapterSize() {
        Cursor cursor = getCursor();
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    /**
     * True when the only chat is the one with the Dalmemex team.
     */
    public boolean isDalmemexTeamIfOnlyOneItem() {
        Cursor cursor = getCursor();
        if (getAdapterSize() != 1 || !cursor.moveToFirst()) {
            return false;
        }
        ProfileItem profile = profileManager.getProfile(
                cursor.getString(cursor.getColumnIndexOrThrow("jid")), ProfileItem.UserIdType.jid);
        return profile != null && profile.isDalmemexTeamUser();
    }

    @Override
    public void changeCursor(Cursor cursor) {
        changeCursor(cursor, false);
    }

    /**
     * skipProfileReload keeps the profiles (and search result) of the previous cursor, for a
     * cursor with the same rows.
     */
    public void changeCursor(Cursor cursor, boolean skipProfileReload) {
        if (!skipProfileReload) {
            loadProfiles(cursor);
            shownPositions = match(profiles, filterText);
        }
        super.changeCursor(cursor);
    }

    private void loadProfiles(Cursor c) {
        List<ProfileItem> list = new ArrayList<>();
        if (c != null && !c.isClosed()) {
            int jidIndex = c.getColumnIndexOrThrow("jid");
            for (c.moveToPosition(-1); c.moveToNext(); ) {
                list.add(profileManager.getProfile(c.getString(jidIndex), ProfileItem.UserIdType.jid));
            }
        }
        profiles = list;
    }

    private static int[] match(List<ProfileItem> profiles, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String term = text.toString().toLowerCase();
        int[] found = new int[profiles.size()];
        int n = 0;
        for (int i = 0; i < profiles.size(); i++) {
            ProfileItem profile = profiles.get(i);
            if (profile != null && profile.match(term)) {
                found[n++] = i;
            }
        }
        int[] positions = new int[n];
        System.arraycopy(found, 0, positions, 0, n);
        return positions;
    }

    private int toCursorPosition(int position) {
        return shownPositions == null ? position : shownPositions[position];
    }

    @Override
    public int getCount() {
        return shownPositions == null ? super.getCount() : shownPositions.length;
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(toCursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(toCursorPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(toCursorPosition(position), convertView, parent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_lobby_chat, parent, false);
        view.setTag(new Holder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Holder holder = (Holder) view.getTag();
        String jid = cursor.getString(cursor.getColumnIndexOrThrow("jid"));
        int chatType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        int position = cursor.getPosition();
        ProfileItem profile = position < profiles.size() ? profiles.get(position) : null;
        if (profile == null || !TextUtils.equals(jid, profile.chatId)) {
            profile = profileManager.getProfile(jid, ProfileItem.UserIdType.jid);
        }

        String name = profile == null ? null : profile.getProfileName();
        ViewUtils.setEmojiText(holder.nameView,
                TextUtils.isEmpty(name) ? context.getString(R.string.lobby_unnamed_chat) : name);
        if (profile != null) {
            ProfileManager.setProfileThumbnail(context, holder.iconView, profile);
        } else {
            holder.iconView.setImageResource(R.drawable.lobby_chat_icon_placeholder);
        }

        holder.onlineView.setVisibility(chatType == Chats.TYPE_SINGLE_USER_CHAT && onlineJids.contains(jid) ? View.VISIBLE : View.GONE);

        int accountIndex = cursor.getColumnIndex("account_uuid");
        String account = accountVisible && accountIndex >= 0
                ? AccountsUtils.getProfileName(context, cursor.getString(accountIndex)) : null;
        holder.accountView.setText(account);
        holder.accountView.setVisibility(TextUtils.isEmpty(account) ? View.GONE : View.VISIBLE);

        ViewUtils.setEmojiText(holder.previewView, getPreview(context, cursor));

        long time = cursor.getLong(cursor.getColumnIndexOrThrow("last_update"));
        holder.timeView.setText(time > 0 ? MyDateUtils.getTimeOrDateString(context, time) : null);

        int unread = cursor.getInt(cursor.getColumnIndexOrThrow("unread_count"));
        holder.unreadView.setText(unread > 99 ? "99+" : String.valueOf(unread));
        holder.unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * One line for the chat's last message: its text, or what kind of message it is.
     */
    private String getPreview(Context context, Cursor cursor) {
        if (cursor.isNull(cursor.getColumnIndexOrThrow("body_type"))) {
            return null;
        }
        int bodyType = cursor.getInt(cursor.getColumnIndexOrThrow("body_type"));
        String text = cursor.getString(cursor.getColumnIndexOrThrow("body_text"));
        switch (bodyType) {
            case Messages.TYPE_IMAGE:
            case Messages.TYPE_ANNOUNCE_PHOTO:
            case Messages.TYPE_ANNOUNCE_NAV_IMAGE:
            case Messages.TYPE_ANNOUNCE_REGISTER:
                return context.getString(R.string.lobby_preview_image);
            case Messages.TYPE_VOICE_NOTE:
            case Messages.TYPE_ANNOUNCE_VOICE:
                return context.getString(R.string.lobby_preview_voice);
            case Messages.TYPE_ANIMATE_ICON:
                return context.getString(R.string.lobby_preview_animated_icon);
            case Messages.TYPE_SFX:
                return context.getString(R.string.lobby_preview_sfx);
            case Messages.TYPE_STICKER:
                return context.getString(R.string.lobby_preview_sticker);
            case Messages.TYPE_GAME: {
                String sender = senderJid(context, cursor);
                return GameManager.renderStartMessage(context,
                        TextUtils.isEmpty(sender) ? "" : ProfilesUtils.getDisplayName(context, sender), text);
            }
            case Messages.TYPE_ANNOUNCE_NAV_TEXT:
            case Messages.TYPE_ANNOUNCE_NAV_PLAIN_TEXT: {
                JSONObject json = JsonHelper.stringToJSONObject(text);
                return json == null ? null : JsonHelper.getStringFromJson(json, "message");
            }
            case Messages.TYPE_GROUP_CREATED:
            case Messages.TYPE_GROUP_MEMBER_ADDED:
            case Messages.TYPE_GROUP_MEMBER_LEFT:
            case Messages.TYPE_GROUP_MEMBER_BANNED:
            case Messages.TYPE_GROUP_SUBJECT_CHANGED:
            case Messages.TYPE_GROUP_ICON_CHANGED:
            case Messages.TYPE_GROUP_ADMIN_CHANGED:
                return MessagesUtils.getGroupMessage(context, username, bodyType, senderJid(context, cursor), text, true);
            case Messages.TYPE_START_SINGLE_CHAT:
            case Messages.TYPE_START_SUBSCRIPTION_CHAT:
                return MessagesUtils.getSingleChatMessage(context, username, bodyType, senderJid(context, cursor));
            default:
                return text;
        }
    }

    private static String senderJid(Context context, Cursor cursor) {
        return DictionaryUtils.getWord(context, cursor.getLong(cursor.getColumnIndexOrThrow("from_jid_id")));
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ChatFilter();
        }
        return filter;
    }

    private static class Holder {
        final ImageView iconView;
        final View onlineView;
        final TextView nameView;
        final TextView timeView;
        final TextView accountView;
        final TextView previewView;
        final TextView unreadView;

        Holder(View view) {
            iconView = (ImageView) view.findViewById(R.id.lobby_chat_icon);
            onlineView = view.findViewById(R.id.lobby_chat_online);
            nameView = (TextView) view.findViewById(R.id.lobby_chat_name);
            timeView = (TextView) view.findViewById(R.id.lobby_chat_time);
            accountView = (TextView) view.findViewById(R.id.lobby_chat_account);
            previewView = (TextView) view.findViewById(R.id.lobby_chat_preview);
            unreadView = (TextView) view.findViewById(R.id.lobby_chat_unread);
        }
    }

    /**
     * Matches on a worker thread against the profiles loaded at the time; a result that arrives
     * after the profiles were reloaded is matched again.
     */
    private class ChatFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<ProfileItem> snapshot = profiles;
            FilterResults results = new FilterResults();
            results.values = new Object[] { snapshot, match(snapshot, constraint) };
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            Object[] values = (Object[]) results.values;
            filterText = constraint;
            shownPositions = values[0] == profiles ? (int[]) values[1] : match(profiles, constraint);
            notifyDataSetChanged();
        }
    }
}
