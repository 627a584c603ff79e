package com.dalmemex.client.widget;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter over a cursor: one item per row, the row id as item id. Subclasses bind a
 * row with the cursor already moved to it, and hear of content changes of the cursor through
 * onContentChanged.
 */
public abstract class AbstractCursorRecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Cursor mCursor;
    protected boolean mDataValid;
    private int mRowIdColumn;
    private final ContentObserver mChangeObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    };

    public AbstractCursorRecycleAdapter(Cursor cursor) {
        swapCursor(cursor);
    }

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor);

    protected abstract void onContentChanged();

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (mDataValid && mCursor.moveToPosition(position)) {
            onBindViewHolder(holder, mCursor);
        }
    }

    @Override
    public int getItemCount() {
        return mDataValid ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        return (mDataValid && mCursor.moveToPosition(position)) ? mCursor.getLong(mRowIdColumn) : RecyclerView.NO_ID;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Takes the new cursor and closes the old one.
     */
    public void changeCursor(Cursor cursor) {
        Cursor old = swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    /**
     * Takes the new cursor and hands back the old one unclosed; the same cursor again returns null.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            return null;
        }
        Cursor old = mCursor;
        if (old != null) {
            old.unregisterContentObserver(mChangeObserver);
        }
        mCursor = newCursor;
        if (newCursor != null) {
            newCursor.registerContentObserver(mChangeObserver);
            mRowIdColumn = newCursor.getColumnIndex("_id");
            mDataValid = true;
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
        }
        notifyDataSetChanged();
        return old;
    }
}
