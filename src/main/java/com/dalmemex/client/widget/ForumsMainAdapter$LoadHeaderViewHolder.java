package com.dalmemex.client.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Keeps the Context so binding can convert the 42dp header height to pixels.
 */
public class ForumsMainAdapter$LoadHeaderViewHolder extends RecyclerView.ViewHolder {
	final ForumsMainAdapter adapter;
	public Context mContext;
	
	public ForumsMainAdapter$LoadHeaderViewHolder(ForumsMainAdapter adapter, View view, Context context){
		super(view);
		this.adapter = adapter;
		mContext = context;
	}
}
