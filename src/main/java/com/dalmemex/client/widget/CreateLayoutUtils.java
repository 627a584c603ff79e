/*
 * Builds FrameLayout and LinearLayout parameters from sizes given in dp, so callers can lay out
 * views in code. Each factory passes width and height through one shared conversion that keeps the
 * negative layout constants and turns other values into pixels.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class CreateLayoutUtils {
	/**
	 * Negative values are returned untouched, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) survive
	 * as the framework's special sizes; a width of 48 instead goes through dpToPx and the result
	 * is cast to int.
	 */
	private static int toLayoutSize(Context context, float value) {
        return (int)(value < 0f ? value : ViewUtils.dpToPx(context, value));
    }
	
	public static final int MATCH_PARENT = -1, WRAP_CONTENT = -2;

	public static FrameLayout.LayoutParams createFrameLayout(Context context, int widthDp, float heightDp, int gravity, float leftMarginDp, float topMarginDp, float rightMarginDp, float bottomMarginDp) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				toLayoutSize(context, widthDp), toLayoutSize(context, heightDp), gravity);

		// Margins skip toLayoutSize and are each converted from dp directly.
		params.setMargins(ViewUtils.dpToPx(context,leftMarginDp),
				ViewUtils.dpToPx(context,topMarginDp), ViewUtils.dpToPx(context,rightMarginDp),
				ViewUtils.dpToPx(context,bottomMarginDp));

		return params;
	}

	public static FrameLayout.LayoutParams createFrameLayout(Context context, int widthDp, int heightDp, int gravity) {
		return new FrameLayout.LayoutParams(toLayoutSize(context, widthDp), toLayoutSize(context, heightDp), gravity);
	}

	public static FrameLayout.LayoutParams createFrameLayout(Context context, int widthDp, float heightDp) {
		return new FrameLayout.LayoutParams(toLayoutSize(context, widthDp), toLayoutSize(context, heightDp));
	}

	public static LinearLayout.LayoutParams createLinearLayout(Context context, int widthDp, int heightDp, float weight) {
		return new LinearLayout.LayoutParams(toLayoutSize(context, widthDp), toLayoutSize(context, heightDp), weight);
	}

	public static LinearLayout.LayoutParams createLinearLayout(Context context, int widthDp, int heightDp) {
		return new LinearLayout.LayoutParams(toLayoutSize(context, widthDp), toLayoutSize(context, heightDp));
	}
}
