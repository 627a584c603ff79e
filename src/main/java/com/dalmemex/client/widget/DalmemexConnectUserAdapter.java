/*
 * Lists connect users. Each row shows an avatar, name, status, an optional country and a voice
 * icon. getView fills a UserViewHolder for each row and copies the item's name, thumbnail, country
 * and icon URL into the ProfileItem that ProfileManager returns for the uuid, marking it
 * temporary. It then picks the avatar from a bundled resource, a Picasso download or a text
 * placeholder. Row and avatar height come from the screen width divided by the constructor's
 * divider. The static accessors let UserAdapterFilter read and replace data and originalData, and
 * obtain the lock.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.util.CCBreakdownHelper;
import com.dalmemex.util.DalmemexIconUtils;
import com.dalmemex.util.EmojiUtils;
import com.dalmemex.util.Helper;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;
import com.squareup.picasso.Picasso;

import java.util.List;

import unnamed.UserAdapterFilter;
import unnamed.UserViewHolder;

public class DalmemexConnectUserAdapter extends BaseAdapter implements Filterable {

    private final String tag = "DalmemexConnectUserAdapter";
    private LayoutInflater inflater;
    private List<CCBreakdownHelper.DalmemexConnectUuid> data;
    private ProfileManager profileManager;
    private boolean showCountry = true;
    private UserAdapterFilter filter;
    private List<CCBreakdownHelper.DalmemexConnectUuid> originalData;
    /**
     * Only handed out through getLock; the synchronized methods below lock on the adapter itself,
     * not on this object.
     */
    private final Object lock = new Object();

 	private int divider;

	private int iconHeight;

    // accessors used by the adapter's filter
    public static List getOriginalData(DalmemexConnectUserAdapter adapter) {
        return adapter.originalData;
    }

    public static List setOriginalData(DalmemexConnectUserAdapter adapter, List originalData) {
        adapter.originalData = originalData;
        return originalData;
    }

    public static Object getLock(DalmemexConnectUserAdapter adapter) {
        return adapter.lock;
    }

    public static List setItems(DalmemexConnectUserAdapter adapter, List data) {
        adapter.data = data;
        return data;
    }

    public static List getItems(DalmemexConnectUserAdapter adapter) {
        return adapter.data;
    }

	private int computeIconSize(Context context) {
		// Takes the width part of a resolution string such as 1080x1920 and divides it by divider,
		// so 1080 with a divider of 4 gives 270; a divider of 0 throws ArithmeticException.
		return Integer.parseInt(Helper.getResolution(context).split("x")[0]) / divider;		
	}
    
    public DalmemexConnectUserAdapter(Context context, ProfileManager profileManager, int divider) {
        inflater = LayoutInflater.from(context);
        this.profileManager = profileManager;    
        // Must be assigned before computeIconSize runs on the next line, because that method
        // divides by it.
        this.divider = divider;
        iconHeight = computeIconSize(context);
    }

    public void setCountryBoolean(Boolean showCountry) {
        this.showCountry = showCountry;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list can be shown before setData is called.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data == null ? null : data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row id is 0; no row has an id of its own.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserViewHolder holder;
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.connect_popup_listview_item_user, parent, false);

            holder = new UserViewHolder(null);
            holder.name = (TextView) convertView.findViewById(R.id.username);
            holder.status = (TextView) convertView.findViewById(R.id.status);
            holder.country = (TextView) convertView.findViewById(R.id.country);
            holder.icon = (ImageView) convertView.findViewById(R.id.imageView);
            holder.voiceIcon = (ImageView) convertView.findViewById(R.id.voice_icon);
            
            // The row and avatar heights are set only when a row is first inflated; recycled rows
            // keep the height they already have.
            convertView.getLayoutParams().height = iconHeight;
            holder.icon.getLayoutParams().height = iconHeight;
            
            
            convertView.setTag(holder);
        } else {
            holder = (UserViewHolder) convertView.getTag();
            ImageUtil.resetImageView(holder.icon);
        }

        Log.d(tag, "getView", " mObjects size : ", data.size(), " get Position : ", position);

        // A position past the end can come up when data is cleared or replaced while the list
        // still uses the old count. The row is then returned unchanged, and notifyDataSetChanged
        // makes the list redraw with the current size.
        if (position >= data.size()) {
            
            notifyDataSetChanged();
            
        } else {

            CCBreakdownHelper.DalmemexConnectUuid item = data.get(position);

            ProfileItem p = profileManager.getProfile(item.profileUuid);
            // A voice URL that is empty or the literal "[]" counts as no voice, so the voice icon
            // is hidden.
            if (TextUtils.isEmpty(item.profileVoiceUrl) || item.profileVoiceUrl.equals("[]")) {
                holder.voiceIcon.setVisibility(View.GONE);
            } else {
                holder.voiceIcon.setVisibility(View.VISIBLE);
            }

            // The avatar logic below reads the thumbnail back from p, so these values must be
            // copied in first.
            p.setTemporary(true);
            p.setProfileName(item.profileName);
            p.setThumbnailUrl(item.profileIconTnUrl);
            p.setProfileCountry(item.profileCountry);
            p.setProfileIconUrl(item.profileIconUrl);

            Log.d(tag, p.getUuid());
            Log.d(tag, p.getProfileName());
            Log.d(tag, p.getThumbnailUrl());
            Log.d(tag, p.getProfileCountry());



            // Remote items take their avatar from URLs; local preview items hold a drawable
            // resource name in profileIconTnUrl instead.
            if (item.isPreviewlocalData == false) {

                ImageUtil.resetImageView(holder.icon);

                Drawable placeDrawable;
                // A name whose first character is not an emoji gets a placeholder drawn from the
                // name text. An empty name, or one that starts with an emoji, falls back to the
                // default picture.
                if(!TextUtils.isEmpty(item.profileName) && EmojiUtils.isNotEmojiCharacter(item.profileName.charAt(0)))
                    placeDrawable = ProfileManager.drawTextToDrawable(MainApplication.getInstance(), item.profileName, item.profileUuid, false);
                else
                    placeDrawable = ContextCompat.getDrawable(MainApplication.getInstance(), R.drawable.profile_default_picture);

                if (!TextUtils.isEmpty(p.getThumbnailUrl())) {
                	
                	// Thumbnail URLs containing profilepic_0 are mapped to a bundled icon resource
                	// instead of being downloaded.
                	if(p.getThumbnailUrl().contains("profilepic_0")){
                		
                		int groupIconResId = DalmemexIconUtils.getPreloadIconResId(p.getThumbnailUrl());
                		holder.icon.setImageResource(groupIconResId);
                		
                	}else{
                		// Picasso shows the placeholder in holder.icon until the download
                		// finishes.
                		Picasso.with(MainApplication.getInstance())
                		.load(p.getThumbnailUrl())
                		.placeholder(placeDrawable)
                		.into(holder.icon);
                		
                	}
                    
                } else {
                    holder.icon.setImageDrawable(placeDrawable);
                }
            } else {

                int groupIconResId = ImageUtil.getImageResIdByName(MainApplication.getInstance(), item.profileIconTnUrl);
                // A result of 0 or less sets no image, so the icon stays as it was reset for a
                // recycled row or as it was inflated for a new one.
                if (groupIconResId > 0) {
                    holder.icon.setImageResource(groupIconResId);
                }
            }

            // Falls back to the uuid when the name is empty, so every row shows some text.
            String name = TextUtils.isEmpty(item.profileName) ? item.profileUuid : item.profileName;
            ViewUtils.setEmojiText(holder.name, name, false);
            ViewUtils.setEmojiText(holder.status, item.profileStatus, false);

            if (showCountry) {
                // A country of Japan shows as "(Japan)"; a null country shows as "(null)" because
                // of string concatenation.
                holder.country.setText("(" + item.profileCountry + ")");
                holder.country.setVisibility(View.VISIBLE);
            } else {
                holder.country.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
    
    /**
     * Neither setData nor clearData calls notifyDataSetChanged, so the caller must do so to
     * refresh the list.
     */
    synchronized public void setData(List<CCBreakdownHelper.DalmemexConnectUuid> data) {
        this.data = data;
    }

    synchronized public void clearData() {
        if (data != null) {
            // Empties the current list in place. Because setData keeps the caller's list object,
            // that list is emptied too.
            data.clear();
        }
    }

    @Override
    public Filter getFilter() {
        if (filter == null){
            // Built on first request and reused afterwards, so the filter always works on this
            // adapter.
            filter = new UserAdapterFilter(this, null);
        }

        return filter;
    }

}
