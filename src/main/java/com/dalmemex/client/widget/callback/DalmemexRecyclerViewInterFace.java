/*
 * Groups two callback types that pass the tapped view and its position, one for plain taps and one
 * for long presses.
 */
package com.dalmemex.client.widget.callback;

import android.view.View;

public interface DalmemexRecyclerViewInterFace {

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        public void onItemLongClickListener(View view, int position);
    }
}
