package com.dalmemex.util;

/**
 * valueOf on the lowercase text "ok", "invalid" or "error" maps straight to these names.
 */
public enum BlockingUtils$Status {
		ok,
		invalid,
		error
	}
