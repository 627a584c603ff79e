package com.dalmemex.client.widget;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View references for one news row, kept in the row's tag.
 */
public class NewsCursorAdapter$ItemHolder {
		public long id;// row id of the news item
		public ImageView subscribed;
		public TextView name;
		public TextView discription;
		public CheckBox checkBox;
	}
