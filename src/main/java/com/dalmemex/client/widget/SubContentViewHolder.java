/*
 * Lets a RecyclerView holder swap the layout inside its body_frame container, and hands binding to
 * subclasses through bindSubViewView with the parent holder and the body view.
 */
package com.dalmemex.client.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.dalmemex.R;

abstract public class SubContentViewHolder {
    protected RecyclerView.ViewHolder parent;
    private int attachedLayout;
    protected View body;

    public SubContentViewHolder(@NonNull RecyclerView.ViewHolder parent) {
        this.parent = parent;
    }

    public SubContentViewHolder(@NonNull RecyclerView.ViewHolder parent, LayoutInflater inflater, int resId) {
        this.parent = parent;
        attachToParent(inflater, resId);
    }

    public final void attachToParent(LayoutInflater inflater, int resId) {
        FrameLayout container = parent.itemView.findViewById(R.id.body_frame);
        // 0 means nothing has been inflated yet; attaching the same resource again adds nothing,
        // and a different one replaces the frame's children.
        if (attachedLayout == 0) {
            container.addView(inflater.inflate(resId, null, false));
        } else if (attachedLayout != resId){
            container.removeAllViewsInLayout();
            container.addView(inflater.inflate(resId, null, false));
        }
        attachedLayout = resId;
    }

    /**
     * Passes body exactly as held in the field; attachToParent does not set it.
     */
    public final void bindView() {
        bindSubViewView(parent, body);
    }

    abstract public void bindSubViewView(RecyclerView.ViewHolder parent, View body);
}
