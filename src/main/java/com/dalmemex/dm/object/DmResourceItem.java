package com.dalmemex.dm.object;

/**
 * Data Mining Object: use count of one sticker or emoji
 */
public class DmResourceItem {
	public String id;

	public int count;

	public DmResourceItem(String id, int count) {
		super();
		this.id = id;
		this.count = count;
	}

	public String getId() {
		return id;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

}
