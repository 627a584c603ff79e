/*
 * Holds one menu row: its text and either a drawable or an image resource id, with -1 meaning no
 * image. IconMenuAdapter checks the drawable first.
 */
package com.dalmemex.client.widget;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class IconMenuItem {
	public Drawable image;
	public String item;
	public CharSequence text;
	public int imageResId;
	
	public IconMenuItem(Resources resources, CharSequence text, int imageResId) {
		init(resources, text, imageResId);
	}

	public IconMenuItem(Resources resources, int resId, int imageResId) {
		init(resources, resources.getString(resId), imageResId);
	}

	/**
	 * Without an image id, -1 marks no icon.
	 */
	public IconMenuItem(Resources resources, int resId) {
		init(resources, resources.getString(resId), -1);
	}
	
	private void init(Resources resources, CharSequence text, int imageResId) {
		this.text = text;
		this.image = null;
		this.imageResId = imageResId;
	}
	
	public void setDrawable(Drawable drawable){
		this.image = drawable;
	}
	
	/**
	 * Clears the drawable so the resource id takes effect, since the adapter checks the drawable
	 * first.
	 */
	public void setDrawable(int drawable){
		this.image = null;
		this.imageResId = drawable;
	}
}
