/*
 * Keeps a fixed table of preset avatar icons, indexes it by id and builds the list offered for
 * selection, and converts between avatar URLs and drawable resources. init fills the shared static
 * map and list, so getSelectableArray returns an empty list until init has run, and each further
 * init call appends the same icons to the list again. The URL helpers all depend on the
 * event_avatar_url_prefix string: getUrlByResId builds prefix + name + ".png", and
 * getPreloadIconResId strips the prefix and ".png" and looks the rest up as a drawable name.
 */
package com.dalmemex.util;

import com.dalmemex.client.R;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dalmemex.client.app.MainApplication;

import java.util.ArrayList;
import java.util.List;

public class DalmemexIconUtils {
	
	public static class DalmemexIcon {
		/** Icon ID */
		public int id;
		
		/** Icon Name ResId */
		public int displayName;
				
		/** Icon Resource Id */
		public int tag_resId;
		
		/** Icon Resource File Name */
		public String fileName;
		
		public DalmemexIcon(int id, int displayName, String fileName, int tag_resId) {
			this.id = id;
			this.tag_resId = tag_resId;
			this.displayName = displayName;
			this.fileName = fileName;
		}
		
		public DalmemexIcon() {
			
		}
	}
	
	private static final DalmemexIcon[] icons = {
		new DalmemexIcon(1, R.string.bp_filename_1, "profilepic_01", R.drawable.male_user),
		new DalmemexIcon(2, R.string.bp_filename_2, "profilepic_02", R.drawable.female_user),
		new DalmemexIcon(3, R.string.bp_filename_3, "profilepic_03", R.drawable.master_chat),
		new DalmemexIcon(4, R.string.bp_filename_4, "profilepic_04", R.drawable.iron_man),
		new DalmemexIcon(5, R.string.bp_filename_5, "profilepic_05", R.drawable.batman),
		new DalmemexIcon(6, R.string.bp_filename_6, "profilepic_06", R.drawable.avatar)
	};
	
	/**
	 * Ids in the order they appear in the selectable list; init skips any id that has no entry in
	 * icons.
	 */
	private static final int[] iconIds = {1, 2, 3, 4, 5, 6};
	private static List<DalmemexIcon> selectableIcons = new ArrayList<DalmemexIcon>();
	private static SparseArray<DalmemexIcon> iconsById = new SparseArray<DalmemexIcon>();
	
	public static void init(Context c) {
		//Init Map
		for(DalmemexIcon icon : icons) {
			// append is used because the ids are added in ascending order.
			iconsById.append(icon.id, icon);
		}
		
		//Init Selectable Icon List
		for(int id : iconIds) {
			// Reads back through the map just built, so an id missing from icons yields null and
			// is dropped.
			DalmemexIcon icon = iconsById.get(id);
			if(icon != null) {
				selectableIcons.add(icon);
			}
		}
	}
	
	public static List<DalmemexIcon> getSelectableArray() {
		return selectableIcons;
	}
	
	public static boolean isPreloadIconUrl(final String imageUri) {
		final String prefix = MainApplication.getInstance().getString(R.string.event_avatar_url_prefix);
		// Uses contains, so the prefix may appear anywhere in the URI; an empty or null URI is
		// never a preload icon.
		return !TextUtils.isEmpty(imageUri) && imageUri.contains(prefix);
	}
	
	public static int getPreloadIconResId(final String imageUri) {
		int def_resId = R.drawable.male_user;
		final MainApplication app = MainApplication.getInstance();
		final String prefix = app.getString(R.string.event_avatar_url_prefix);
		if(!TextUtils.isEmpty(imageUri)) {
			// For prefix + "profilepic_01.png" this gives "profilepic_01", which getIdentifier
			// resolves to a drawable id or to 0 when no drawable has that name; male_user is
			// returned only for an empty URI.
			final String imgName = imageUri.replace(prefix, "").replace(".png", "");
			return app.getResources().getIdentifier(imgName, "drawable", app.getPackageName());
		}
		
		return def_resId; 
	}
	
	public static String getUrlByResId(Context context, final String resName) {
		if(!TextUtils.isEmpty(resName)) {
			// Inverse of getPreloadIconResId: "profilepic_01" becomes prefix +
			// "profilepic_01.png"; an empty or null name gives "".
			return context.getString(R.string.event_avatar_url_prefix) + resName + ".png";
		}
		
		return "";
	}
	
}
