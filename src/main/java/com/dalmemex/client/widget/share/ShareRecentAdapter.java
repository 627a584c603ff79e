/*
 * Lists recent chats from a database cursor with a checkbox per row and lets the list be narrowed
 * by a search term. The constructor and changeCursor turn each cursor row's jid into a ProfileItem
 * through ProfileManager and keep them in profiles as the source for ProfileFilter, while binding
 * reads jid and type straight from the current cursor. Filtering matches profiles off the main
 * thread, then builds a new cursor holding only the matching chats and swaps it in without
 * reloading profiles, so later searches still see the full set. Toggling a checkbox reports the
 * row's jid and chat type to the listener.
 */
package com.dalmemex.client.widget.share;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.emoji.view.EmojiTextView;
import com.dalmemex.client.widget.AbstractCursorRecycleAdapter;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.GroupsUtils;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;

public class ShareRecentAdapter extends AbstractCursorRecycleAdapter implements Filterable {
    private List<ProfileItem> profiles = new ArrayList<>();
    private List<ProfileItem> filteredProfiles = new ArrayList<>();
    private List<String> selectedChatIds = new ArrayList<>();
    private ProfileFilter filter;

    private OnProfileItemToggleListener itemToggleListener;
    private ProfileManager profileManager;
    /**
     * Current user's name, passed to the group members text shown as a group row's subtitle.
     */
    private String username;

    public ShareRecentAdapter(Cursor c, ProfileManager profileManager) {
        super(c);
        this.profileManager = profileManager;
        this.username = MainApplication.getInstance().getConfig().username;
        // Runs after super so profiles matches the starting cursor before any filtering is asked
        // for.
        loadProfiles(c);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact, parent, false);
        return new Holder(v);
    }

    @Override
    protected void onContentChanged() {
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        int jidIndex = cursor.getColumnIndex("jid");
        String jid = cursor.getString(jidIndex);

        int typeIndex = cursor.getColumnIndex("type");
        int chatType = cursor.getInt(typeIndex);

        ProfileItem profileItem = profileManager.getProfile(jid, ProfileItem.UserIdType.jid);

        Holder holder = (Holder) viewHolder;
        // A jid with no known profile still gets a row showing the raw jid, with every field reset
        // so a recycled holder keeps nothing from an earlier row.
        if (profileItem == null) {
            holder.iconView.clear();
            holder.titleView.setText(jid);
            holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.subtitleView.setText("");
            holder.checkBox.setChecked(selectedChatIds.contains(jid));
            return;
        }
        holder.iconView.load(profileItem.getThumbnailUrl());
        holder.titleView.setText(profileItem.getProfileName());

        int drawable = 0;
        if (profileItem.isBroadcastUser()) {
            drawable = R.drawable.bg_youtube_badge;
        }
        holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);

        // An empty Dalmemex id marks a group row.
        if (!TextUtils.isEmpty(profileItem.getDalmemexId())) {
            //individual
            holder.subtitleView.setText(profileItem.getProfileStatus());
        } else {
            //group
            holder.subtitleView.setText(GroupsUtils.getMembersString(holder.subtitleView.getContext(), username, jid));
        }
        // Selection is matched on the profile's chatId here but on the raw jid in the fallback
        // branch above.
        holder.checkBox.setChecked(selectedChatIds.contains(profileItem.chatId));
    }

    /**
     * Rebuilds profiles from every cursor row, skipping jids ProfileManager cannot resolve. A null
     * cursor leaves the list as it was. An empty cursor is after-last straight after moveToFirst,
     * so the loop does not run and the cleared list stays empty.
     */
    private void loadProfiles(Cursor c) {
        if (c != null) {
            int jidIndex = c.getColumnIndex("jid");

            profiles.clear();
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String jid = c.getString(jidIndex);
                ProfileItem profileItem = profileManager.getProfile(jid, ProfileItem.UserIdType.jid);
                if (profileItem != null) {
                    profiles.add(profileItem);
                }
                c.moveToNext();
            }
        }
    }

    /**
     * Returns the filter over the profiles loaded from the cursor, creating it on first use.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ProfileFilter();
        }
        return filter;
    }

    /**
     * Passing true keeps profiles as it is, which the filter relies on so its narrowed cursor does
     * not shrink the search source.
     */
    public void changeCursor(Cursor cursor, boolean skipProfileReload) {
        if (!skipProfileReload) {
            loadProfiles(cursor);
        }
        changeCursor(cursor);
    }

    public void setSelectedChatIdList(List<String> chatIdList) {
        this.selectedChatIds = chatIdList != null ? chatIdList : new ArrayList<>();
    }

    public void setOnItemClickListener(OnProfileItemToggleListener listener) {
        this.itemToggleListener = listener;
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ExtendedImageView iconView;
        EmojiTextView titleView;
        EmojiTextView subtitleView;
        CheckBox checkBox;

        public Holder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            titleView = (EmojiTextView) itemView.findViewById(R.id.contact_title);
            subtitleView = (EmojiTextView) itemView.findViewById(R.id.contact_subtitle);
            iconView = (ExtendedImageView) itemView.findViewById(R.id.subject_icon);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            checkBox.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.contact_item_wrapper:
                    checkBox.performClick();
                    break;
                case R.id.checkbox:
                    int position = this.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {

                        final Cursor cursor = ShareRecentAdapter.this.getCursor();

                        // Moves the shared cursor to the clicked row to read its jid and type;
                        // positions map straight onto cursor rows since this adapter adds no
                        // header.
                        if (cursor.moveToPosition(position)) {
                            int jidIndex = cursor.getColumnIndex("jid");
                            String jid = cursor.getString(jidIndex);

                            int typeIndex = cursor.getColumnIndex("type");
                            int chatType = cursor.getInt(typeIndex);

                            if (itemToggleListener != null) {
                                itemToggleListener.onProfileItemToggle(position, ((CheckBox) v).isChecked(), jid, chatType);
                            }
                        }
                    }
                    break;
            }
        }
    }


    class ProfileFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence term) {
            final FilterResults results = new FilterResults();

            if (!TextUtils.isEmpty(term)) {
                // Lowercases the term once before handing it to ProfileItem.match for each
                // profile.
                final String normalizedTerm = term.toString().toLowerCase();
                final int count = profiles.size();

                final List<ProfileItem> matched = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    final ProfileItem profile = profiles.get(i);
                    if (profile.match(normalizedTerm)) {
                        matched.add(profile);
                    }
                }

                results.values = matched;
                results.count = matched.size();
            } else {
                // An empty or null term returns a copy of all loaded profiles, so clearing the
                // search brings back every chat that resolved to a profile.
                List<ProfileItem> list = new ArrayList<>(profiles);
                results.values = list;
                results.count = list.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread with the list built by performFiltering.
            filteredProfiles = (List<ProfileItem>) results.values;

            Cursor cursor = null;
            if (results.count > 0) {
                List<String> uids = new ArrayList<>();
                if (filteredProfiles != null) {
                    for (final ProfileItem profile : filteredProfiles) {
                        // Each chatId is quoted with sqlEscapeString, so a single quote inside a
                        // chatId is doubled and cannot end the string early.
                        uids.add(DatabaseUtils.sqlEscapeString(String.valueOf(profile.chatId)));
                    }
                }

                // For two matches with chatIds a and b this yields jid IN ('a','b'), which
                // ChatsUtils.getChatsWithPreview uses to load just those chats.
                String whereClause = !uids.isEmpty() ?
                        "jid IN (" + Joiner.on(",").skipNulls().join(uids) + ")"
                        : "";

                cursor = ChatsUtils.getChatsWithPreview(MainApplication.getInstance(), whereClause);
            }

            // With no matches the cursor stays null and is still swapped in; true skips
            // loadProfiles so the full profile list survives for the next search.
            changeCursor(cursor, true);
            notifyDataSetChanged();
        }
    }
}
