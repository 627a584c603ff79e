/*
 * Binds the shared ComicAvatarList to a RecyclerView of avatar images and tracks one selected row.
 * Each edit method changes the list, saves it at once and sends the matching notify call. The
 * selection is a plain index; updateSelectedPosition changes it and refreshes both the old and new
 * rows so their dim filter and border redraw. Tapping a row with a non-empty key selects it and
 * schedules the index to be saved after a 3 second delay through the handler, which calls back
 * into handleMessage. Click and long-click listeners are held weakly and receive the row position.
 */
package com.dalmemex.client.widget.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.wink.ComicAvatarInfo;
import com.dalmemex.client.app.wink.ComicAvatarList;
import com.dalmemex.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

public class ComicAvatarListAdapter extends RecyclerView.Adapter<ComicAvatarListAdapter.Holder> implements MyHandler.Callback {

    private final String tag = getClass().getSimpleName();

    private com.dalmemex.client.app.wink.ComicAvatarList avatars;
    /**
     * Index of the selected row, or -1 for none. It is not bounded by the list size, so readers go
     * through getSelectedPosition.
     */
    private int selectedPosition = -1;
    /**
     * Semi-transparent dark tint painted over avatars that are not selected.
     */
    private final PorterDuffColorFilter dimFilter = new PorterDuffColorFilter(Color.parseColor("#99111710"), PorterDuff.Mode.SRC_ATOP);
    /**
     * Built with this adapter as its callback, so delayed messages are handled in handleMessage.
     */
    private final MyHandler handler = new MyHandler(this);
    private final int SAVE_PREFERENCE_DELAY = 3000;
    private final int initialPosition = 0;
    /**
     * Listeners are held weakly: the caller must keep its own strong reference, or callbacks
     * silently stop once the listener is collected.
     */
    private WeakReference<OnItemClickListener> clickListenerRef;
    private WeakReference<OnItemLongClickListener> longClickListenerRef;


    /**
     * The saved selection is restored only when at least one entry has a key.
     */
    public ComicAvatarListAdapter() {

        avatars = ComicAvatarList.getInstance();
        if (getNonEmptyItemCount() > 0) {
            updateSelectedPosition(avatars.loadSelectedPosition());
        }

    }

    @Override
    public ComicAvatarListAdapter.Holder onCreateViewHolder(ViewGroup viewGroup, int position) {

        Context context = viewGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.comic_avatar_pic_item, viewGroup, false);
        return new Holder(rootView);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {

        final ComicAvatarInfo info = avatars.get(position);
        boolean selected = selectedPosition == position;

        Log.d(tag, "onBindViewHolder() selected=" + selected + " pos=" + position + " key=" + info.getKey() + " url=" + info.getUrl());

        holder.itemView.setTag(info);
        // Holders are reused, so both the filter and the border are set on every bind: the
        // selected row shows undimmed with its border, and every other row is dimmed with the
        // border hidden.
        holder.avatarImage.setColorFilter(selected ? null : dimFilter);
        holder.border.setVisibility(selected ? View.VISIBLE : View.GONE);
        holder.avatarImage.load(info.getUrl());
    }

    @Override
    public int getItemCount() {
        return avatars.size();
    }

    /**
     * Counts entries that are non-null and have a non-empty key; a null list gives 0.
     */
    public int getNonEmptyItemCount() {
        int nonEmptyItemCount = 0;
        if (avatars != null) {
            for (ComicAvatarInfo info : avatars) {
                if (info != null && !TextUtils.isEmpty(info.getKey())) {
                    nonEmptyItemCount++;
                }
            }
        }
        return nonEmptyItemCount;
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListenerRef = new WeakReference<OnItemClickListener>(listener);
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListenerRef = new WeakReference<OnItemLongClickListener>(listener);
    }

    /**
     * Appends to the shared list and notifies only the new range: with 2 existing entries and 3
     * added, the size becomes 5 and the range starts at 2 for 3 items. The first row is then
     * selected if any entry has a key. A null or empty list changes nothing.
     */
    public void set(List<ComicAvatarInfo> infos) {
        avatars = ComicAvatarList.getInstance();
        if (infos != null && infos.size() > 0) {
            avatars.addAll(infos);
            notifyItemRangeInserted(avatars.size() - infos.size(), infos.size());
            avatars.save();
            if (getNonEmptyItemCount() > 0) {
                updateSelectedPosition(0);
            }
        }
    }

    public void add(ComicAvatarInfo info) {
        // Entries without a key or url are ignored.
        if (info != null && info.getKey() != null && info.getUrl() != null) {
            avatars.add(info);
            avatars.save();
            notifyItemInserted(avatars.size() - 1);
        }
    }

    public void update(int position, String key, String url) {
        if (position >= 0 && position < avatars.size()) {
            ComicAvatarInfo info = avatars.get(position);
            info.setKey(key);
            info.setUrl(url);
            avatars.save();
            notifyItemChanged(position);
            // The updated row also becomes the selection.
            updateSelectedPosition(position);
        }
    }

    public void remove(int position) {
        if (position >= 0 && position < avatars.size()) {
            avatars.remove(position);
            avatars.save();
            notifyItemRemoved(position);

            //update selected position
            int pos = selectedPosition;
            // Keeps the selection on the same entry when an earlier row is removed: with row 3
            // selected, removing row 1 gives 2. Removing the selected row moves the selection to
            // the row before it, clamped to 0. Removing a later row leaves the selection
            // unchanged.
            if (pos >= 0 && avatars.size() > 0 && pos >= position) {
                --pos;
                if (pos < 0) {
                    pos = 0;
                }
                updateSelectedPosition(pos);
            }
        }
    }

    /**
     * Returns the first row whose key is empty, or -1 if every row has a key.
     */
    public int findEmptyPosition() {
        for (int i = 0; i < avatars.size(); i++) {
            ComicAvatarInfo info = avatars.get(i);
            if (TextUtils.isEmpty(info.getKey())) {
                return i;
            }
        }

        return -1;
    }

    public int getSelectedPosition() {
        // Returns -1 when the stored index lies outside the current list.
        int pos = selectedPosition;
        if (pos < 0 || pos >= avatars.size()) {
            pos = -1;
        }
        return pos;
    }

    public int findItemPositionByKey(String key) {
        if (key != null) {
            for (ComicAvatarInfo info : avatars) {
                if (key.equals(info.getKey())) {
                    int position = avatars.indexOf(info);
                    return position;
                }
            }
        }
        return -1;
    }

    public ComicAvatarInfo getItemByPosition(int position) {
        return position >= 0 && position < avatars.size() ? avatars.get(position) : null;
    }

    public ComicAvatarInfo getSelectedItem() {
        int position = getSelectedPosition();
        return position >= 0 && position < avatars.size() ? avatars.get(position) : null;
    }

    /**
     * Both rows are refreshed so the old one is dimmed again and the new one shows its border.
     */
    public void updateSelectedPosition(int position) {
        int oldPosition = selectedPosition;
        selectedPosition = position;
        if (position >= 0 && position <= avatars.size()) {
            notifyItemChanged(position);
        }
        if (oldPosition >= 0 && oldPosition <= avatars.size()) {
            notifyItemChanged(oldPosition);
        }
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ExtendedImageView avatarImage;
        View border;

        public Holder(View itemView) {
            super(itemView);

            avatarImage = (ExtendedImageView) itemView.findViewById(R.id.image);
            border = itemView.findViewById(R.id.image_border);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {

            int position = getLayoutPosition();
            // Tapping the selected row again, or a row with an empty key, leaves the selection
            // unchanged, but the click listener is still called below.
            if (selectedPosition != position && !TextUtils.isEmpty(avatars.get(position).getKey())) {
                updateSelectedPosition(position);

                // A pending save is cancelled first, so only the last selection made within the 3
                // seconds is written.
                handler.removeMessages(0);
                Message message = Message.obtain(null, 0, position);
                handler.sendMessageDelayed(message, SAVE_PREFERENCE_DELAY);
            }

            OnItemClickListener listener = clickListenerRef.get();
            if (listener != null) {
                listener.onItemClick(view, position);
            }

        }

        @Override
        public boolean onLongClick(View view) {

            OnItemLongClickListener listener = longClickListenerRef.get();
            // With no live listener the long click is not consumed.
            return listener != null && listener.onItemLongClick(view, getLayoutPosition());
        }

    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (avatars != null) {
                    // msg.obj carries the row position, boxed as an Integer when the Holder click
                    // posts it.
                    avatars.saveSelectedPosition((Integer) msg.obj);
                }
                break;

            default:
                break;
        }
    }

}
