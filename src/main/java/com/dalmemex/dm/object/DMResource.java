/*
 * Groups emoji and sticker usage items under the phone they were recorded for.
 */
package com.dalmemex.dm.object;

import java.util.ArrayList;

/**
 * Data Mining Object
 */
public class DMResource {
	String phone;

	ArrayList<DmResourceItem> emoji;

	ArrayList<DmResourceItem> sticker;

	/**
	 * Starts both lists empty so addRecord can append the first item directly through getEmoji or
	 * getSticker.
	 */
	public DMResource(String phone) {
		super();
		this.phone = "";
		this.emoji = new ArrayList<DmResourceItem>();
		this.sticker = new ArrayList<DmResourceItem>();
		this.phone = phone;
	}

	/**
	 * The lists are kept as passed, not copied.
	 */
	public DMResource(String phone, ArrayList<DmResourceItem> emoji,
			ArrayList<DmResourceItem> sticker) {
		super();
		this.phone = phone;
		this.emoji = emoji;
		this.sticker = sticker;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public ArrayList<DmResourceItem> getEmoji() {
		return emoji;
	}

	public void setEmoji(ArrayList<DmResourceItem> emoji) {
		this.emoji = emoji;
	}

	public ArrayList<DmResourceItem> getSticker() {
		return sticker;
	}

	public void setSticker(ArrayList<DmResourceItem> sticker) {
		this.sticker = sticker;
	}

}
