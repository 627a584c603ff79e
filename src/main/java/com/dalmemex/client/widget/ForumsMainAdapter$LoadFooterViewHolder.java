package com.dalmemex.client.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.dalmemex.client.R;

/**
 * Holds the footer row's progress bar. The adapter binds nothing here, so it shows as inflated.
 */
public class ForumsMainAdapter$LoadFooterViewHolder extends RecyclerView.ViewHolder {
	final ForumsMainAdapter adapter;
	public ProgressBar mLoadPrgsBar = null;
	
    public ForumsMainAdapter$LoadFooterViewHolder(ForumsMainAdapter adapter, View view , Context context){
        super(view);
        this.adapter = adapter;
        mLoadPrgsBar = (ProgressBar) view.findViewById(R.id.progressBar);
    }
}
