/*
 * Pairs a numeric id with an icon image and an optional title. The resource constructors decode a
 * bitmap right away and leave the drawable null. The drawable constructor keeps the given drawable
 * and leaves the bitmap and title null, so callers must check which image is set.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

public class ActionIcon {

	private int id;
	private Bitmap bitmap;
	private Drawable drawable;
	private String title;

    public ActionIcon(Context context, int id, int drawableRes) {
		this.id = id;
		this.bitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes);
	}
    
	public ActionIcon(Context context, int id, int drawableRes, String title) {
		this(context, id, drawableRes);
		this.title = title;
	}
	
	public ActionIcon(int id, Drawable drawable) {
		this.id = id;
		this.drawable = drawable;
	}
	
	
	public int getId() {
		return id;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Drawable getDrawable() {
		return drawable;
	}
	
	public String getTitle() {
		return title;
	}
}
