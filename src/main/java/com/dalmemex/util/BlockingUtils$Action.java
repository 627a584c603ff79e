package com.dalmemex.util;

/**
 * How storeBlockListToDB treats a received list. Add and Delete fall through every case there.
 */
public enum BlockingUtils$Action {
		Merge,
		Replace,
		Discard,
		None,
		Add,
		Delete
	}
