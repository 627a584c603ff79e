/*
 * Holds one account's uuid, profile name and thumbnail bitmap as a plain mutable bean; both
 * strings start empty rather than null, and the thumbnail starts null.
 */
package com.dalmemex.util;

import android.graphics.Bitmap;

public class AccountsItem {
	private String uuid = "";
	private String profile_name = "";
	private Bitmap thumbnail;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getProfile_name() {
		return profile_name;
	}

	public void setProfile_name(String profile_name) {
		this.profile_name = profile_name;
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}
}
