/*
 * An ActionIcon that also carries a string tag, given at construction and returned by getTag.
 */
package com.dalmemex.client.widget;

import android.graphics.drawable.Drawable;

public class Emoicon extends ActionIcon{

	private String tag;
	public Emoicon(int id, Drawable drawable,String tag) {
		super(id, drawable);
		this.tag = tag;
	}
	public String getTag() {
		return tag;
	}

}
