/*
 * Feeds a RecyclerView of live chat rows from a caller-owned list of Message objects. The view
 * type is the message's own type: status rows get their own layout, and all others share the
 * message layout. Binding writes the text and then formats the username line, where "left" and
 * "joined" become a status sentence and anything else gets an "@" prefix and a tinted user icon.
 * Each username maps to a fixed entry of a color array read from resources, so the same name
 * always shows in the same color.
 */
package com.dalmemex.client.streaming.chatsocket.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.streaming.chatsocket.model.Message;
import com.dalmemex.util.Log;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {

    /**
     * The adapter stores the caller's list reference, so changes made outside need a matching
     * notify call to reach the view.
     */
    private List<Message> messages;
    private int[] usernameColors;
    private String usernamePrefix = "@";

    public MessageAdapter(Context context, List<Message> messages) {
        this.messages = messages;
        this.usernameColors = context.getResources().getIntArray(R.array.username_colors);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = R.layout.live_chat_item_message;
        // Log and action types only log and keep the default message layout.
        switch (viewType) {
            case Message.TYPE_LOG:
                Log.d("MessageAdapter", "TYPE_LOG");
                break;
            case Message.TYPE_ACTION:
                Log.d("MessageAdapter", "TYPE_ACTION");
                break;
            case Message.TYPE_USER_STATUS:
                layout = R.layout.live_chat_item_user_status;
                break;
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Message message = messages.get(position);
        // Both calls read the message text; a null text throws in the equals checks of
        // setUsername.
        holder.setMessage(message.getMessage());
        holder.setUsername(message.getUsername(), message.getMessage());
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).getType();
    }

    public void remove(int position) {
        messages.remove(position);
        notifyItemRemoved(position);
    }


    public void add(String username, String text, int position) {
        // The new message is always appended at the end of the list; position is used only to tell
        // the RecyclerView where the row appeared.
        Message.Builder builder = new Message.Builder(Message.TYPE_MESSAGE);
        Message message = builder.username(username).message(text).build();
        messages.add(message);
        notifyItemInserted(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView userIcon;
        private TextView usernameView;
        private TextView messageView;
        private Drawable background;

        public ViewHolder(View itemView) {
            super(itemView);
            userIcon = (ImageView) itemView.findViewById(R.id.iv_user_icon);
            usernameView = (TextView) itemView.findViewById(R.id.username);
            messageView = (TextView) itemView.findViewById(R.id.message);
        }

        public void setUsername(String username, String message) {
            // Returns quietly when the inflated layout lacks a username view.
            if (usernameView == null) return;
            if (message.equals("left")) {
                usernameView.setText(username + " " + message);
                usernameView.setTextColor(pickUsernameColor(username));
            } else if (message.equals("joined")) {
                usernameView.setText(username + " " + message);
                usernameView.setTextColor(pickUsernameColor(username));
            } else {
                Log.i("MessageAdapter", "is Message");
                usernameView.setText(usernamePrefix + username);
                usernameView.setTextColor(pickUsernameColor(username));

                // Tint the user icon with the username color
                background = userIcon.getDrawable();
                Log.i("MessageAdapter", "mBackground= " + background);
                // Only shape and gradient drawables are recolored; other drawable types keep their
                // own colors.
                if (background instanceof ShapeDrawable) {

                    // cast to 'ShapeDrawable'
                    ShapeDrawable shapeDrawable = (ShapeDrawable)background;
                    shapeDrawable.getPaint().setColor(pickUsernameColor(username));
                } else if (background instanceof GradientDrawable) {

                    // cast to 'GradientDrawable'
                    GradientDrawable gradientDrawable = (GradientDrawable)background;
                    gradientDrawable.setColor(pickUsernameColor(username));
                }
            }
        }

        public void setMessage(String message) {
            if (messageView == null) return;
            messageView.setText(message);
        }

        private int pickUsernameColor(String username) {
            // Folds each character into hash = c + 31 * hash, since (hash << 5) - hash equals 31 *
            // hash; for "a" that gives 97 + 7 * 31 = 314, and a null name keeps the seed 7.
            int hash = 7;

            if (username != null) {
                for (int i = 0, len = username.length(); i < len; i++) {
                    hash = username.codePointAt(i) + (hash << 5) - hash;
                }
            }

            // The sum can overflow to a negative value, so the remainder can be negative and abs
            // brings it back into range; with five colors, 314 gives index 4, and an empty color
            // array makes the modulo throw.
            int index = Math.abs(hash % usernameColors.length);
            Log.i("MessageAdapter", "mUserNameColors[ index ]= "+usernameColors[ index ]);
            return usernameColors[index];
        }
    }
}
