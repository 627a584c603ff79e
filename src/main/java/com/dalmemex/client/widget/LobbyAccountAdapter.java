/*
 * Builds the rows of an account list from AccountItem entries, combining each item's uuid with
 * data looked up from ProfileManager, AccountsUtils, ContactManager and ChatsUtils. getView
 * inflates a fresh row on every call through newView, which picks one of two layouts by item type,
 * and then bindView fills it. Items of type -1 get a button-style row with only a thumbnail and a
 * title and are left unbound. Other items show the profile name, phone number, account kind, a
 * status subtitle, an unread chat count and a thumbnail indented for nested levels. Count and
 * items come from the items field, which setData replaces.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ContactManager;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.util.EmojiUtils;
import com.dalmemex.util.Log;

import java.util.List;

import unnamed.AccountHolder;

public class LobbyAccountAdapter extends ArrayAdapter<LobbyAccountAdapter.AccountItem> {
    private ProfileManager profileManager;
	private Cursor cursor = null;
    private Context context;
    /**
     * Backs getCount, getItem and getView; the ArrayAdapter base is constructed without a list.
     */
    List<AccountItem> items;




    public LobbyAccountAdapter(Context context, List<AccountItem> items, Handler h) {
        super(context, R.layout.lobby_list_row);
        this.items = items;
        this.context = context;
        // The profile manager is taken from the application object, so the context's application
        // must be a MainApplication or the cast fails.
        this.profileManager = ((MainApplication) context.getApplicationContext()).getProfileManager();


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.v("LobbyAccountCursorAdapter", "position " + position);

        AccountItem item = items.get(position);
        // rows are always inflated anew, recycled views are not reused
        convertView = null;
        if (convertView == null) {
            convertView = newView(context, item, parent);
        } else {
            convertView = null;
        }

        // If newView did not tag the view, the holder is null and the row is returned unbound.
        AccountHolder holder = (AccountHolder) convertView.getTag();
        if (holder != null) {
            holder.position = position;
            bindView(convertView, context, item);
        }

        return convertView;
    }

    public View newView(Context context, AccountItem item, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View view;
        AccountHolder vh;
        // Type -1 selects the button layout, whose holder fills only the thumbnail and title.
        // bindView has to keep skipping this type because the holder's other fields stay null.
        if (item.mType == -1) {
            view = inflater.inflate(R.layout.lobby_list_chats_new_button_row, parent, false);
            vh = new AccountHolder(null);
            vh.thumbnailView = (ImageView) view.findViewById(R.id.ivThumbnail);
            vh.titleView = (TextView) view.findViewById(R.id.tvTitle);

            view.setTag(vh);

        } else {
            view = inflater.inflate(R.layout.lobby_list_row, parent, false);

            vh = new AccountHolder(null);
            vh.thumbnailView = (ImageView) view.findViewById(R.id.ivThumbnail);
            vh.titleView = (TextView) view.findViewById(R.id.tvTitle);
            vh.numberView = (TextView) view.findViewById(R.id.tvAuthor);
            vh.kindView = (TextView) view.findViewById(R.id.tvKind);
            vh.subtitleView = (TextView) view.findViewById(R.id.tvSubTitle);
            vh.unreadView = (TextView) view.findViewById(R.id.unread_count);
            view.setTag(vh);

        }

        return view;
    }

    public void bindView(View view, Context context, AccountItem item) {
        if (item.mType != -1) {
            AccountHolder holder = (AccountHolder) view.getTag();

            // The small icon view carries the row's uuid as its tag.
            view.findViewById(R.id.ivSmallIcon).setTag(item.mUuid);


            String uuid = item.mUuid;
            ProfileItem pi = profileManager.getAccount(context, uuid);

            // The status code chooses the subtitle and background: 1 is the user's own profile on
            // the favoriteStar colour, while -1, 0, 2, 3 or 4, and 5 each get their own subtitle
            // on white. Any other code leaves both at the layout defaults, since the row was just
            // inflated.
            int status = AccountsUtils.getStatus(context, pi.getUuid());

            switch (status) {
                case -1:
                    holder.subtitleView.setText(this.context.getString(R.string.subtitle_unregistered));
                    view.setBackgroundColor(context.getResources().getColor(R.color.white));
                    break;
                case 0:
                        holder.subtitleView.setText(this.context.getString(R.string.subtitle_registered));
                    view.setBackgroundColor(context.getResources().getColor(R.color.white));
                    break;
                case 2:
                holder.subtitleView.setText(this.context.getString(R.string.subtitle_tap_to_join));
                    view.setBackgroundColor(context.getResources().getColor(R.color.white));

                    break;
                case 1:

                    holder.subtitleView.setText(this.context.getString(R.string.subtitle_my_profile));
                    view.setBackgroundColor(context.getResources().getColor(R.color.favoriteStar));
                    break;
                case 3:
                case 4:
                    holder.subtitleView.setText(this.context.getString(R.string.subtitle_waiting_migrate_this_device));
                    view.setBackgroundColor(context.getResources().getColor(R.color.white));
                    break;
                case 5:

                    holder.subtitleView.setText(this.context.getString(R.string.subtitle_alternate_device));
                    view.setBackgroundColor(context.getResources().getColor(R.color.white));
                    break;
            }


            String displayname = AccountsUtils.getProfileName(this.context, uuid);
            // An empty or null profile name clears the title. Otherwise EmojiUtils.parse is tried
            // and its spannable is used, falling back to the plain name when it returns null.
            if (TextUtils.isEmpty(displayname)) {
                holder.titleView.setText(null);
            } else {
                SpannableStringBuilder spannableEm = EmojiUtils.parse(displayname, false);
                if(spannableEm!=null) {
                    holder.titleView.setText(spannableEm,
                            TextView.BufferType.SPANNABLE);
                }
                else
                {
                    holder.titleView.setText(displayname);
                }
            }

            String number = ContactManager.getPhoneNumberByUuid(pi.getUuid());
            holder.numberView.setText(number);

            // A uuid starting with "*" marks a restricted account; any other uuid, including an
            // empty one, is shown as a normal account.
            if (!TextUtils.isEmpty(pi.getUuid()) && pi.getUuid().startsWith("*")) {
                holder.kindView.setText(R.string.profile_restricted_account);
            } else {
                holder.kindView.setText(R.string.profile_normal_account);
            }

            // The unread count is recomputed on every bind and written back into the item; it
            // stays 0 when the item has no uuid.
            item.unread =  0;

           if (!TextUtils.isEmpty(item.mUuid)) {

                item.unread = ChatsUtils.getUnreadChatsCount(this.context, item.mUuid);

            }

            // The badge is shown only when the count is positive.
            if (item.unread > 0) {
                holder.unreadView.setText(item.unread+ "");
                holder.unreadView.setVisibility(View.VISIBLE);
            } else {
                holder.unreadView.setVisibility(View.GONE);
            }


            if (item.mLevel > 1) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.thumbnailView.getLayoutParams();
                // Nested rows (level above 1) indent the thumbnail by four times its right margin;
                // for example, rightMargin 8 px gives leftMargin 32 px. They also hide the
                // horizontal tree line, and INVISIBLE keeps the line's space in the layout.
                layoutParams.leftMargin = layoutParams.rightMargin * 2 * 2;
                holder.thumbnailView.setLayoutParams(layoutParams);
                view.findViewById(R.id.tree_line_horizon).setVisibility(View.INVISIBLE);
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.thumbnailView.getLayoutParams();
                // Top-level rows reset the left margin to 0 and show the tree line.
                layoutParams.leftMargin = 0;
                holder.thumbnailView.setLayoutParams(layoutParams);
                view.findViewById(R.id.tree_line_horizon).setVisibility(View.VISIBLE);
            }


            Bitmap bmthumbnail = pi.getThumbnail(context);
            setThumbnail(context, holder.thumbnailView, bmthumbnail, displayname, pi.thumbnailRes, uuid);
        }

    }

    /**
     * The thumbnail falls back in order: the profile's bitmap, then a drawable of the name's first
     * character from ProfileManager.drawTextToDrawable, then the default resource id. The first
     * character is taken only when the name is non-empty, so substring(0, 1) has at least one
     * character to read.
     */
    private static void setThumbnail(Context c, ImageView v, Bitmap photo, String name, int resId, String uuid) {
        Log.d("LobbyAccountCursorAdapter", "setThumbnail ", "name : ", (name), " defaultResId : ", resId);
        if (photo != null) {
            v.setImageBitmap(photo);
        } else if (!TextUtils.isEmpty(name)) {
            v.setImageDrawable(ProfileManager.drawTextToDrawable(c, name.substring(0, 1), uuid, false));

        } else {
            v.setImageResource(resId);
        }
    }

    public void setData(List<AccountItem> items) {
        this.items = items;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AccountItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position.
        return position;
    }




    /**
     * Plain data holder filled by the caller: mType -1 marks the button row, mLevel above 1 marks
     * a nested account, and unread is overwritten during binding.
     */
    public static class AccountItem {
        public String mUuid;
        public int mLevel;
        public int mType;
        public int mStatus;
        public int unread;
        public String mOwnerUuid;

    }
}
