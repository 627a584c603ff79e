package com.dalmemex.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dalmemex.R;
import com.dalmemex.client.emoji.view.EmojiPanel;
import com.dalmemex.client.widget.LimitedEditText;

/**
 * The input bar: the chat field (or, in generic mode, a plain name/status field) with its emoji
 * and recorder toggles. Emoji picked in the emoji panel go into the field in use.
 */
public class InputPanel extends LinearLayout implements EmojiPanel.EmojiEventListener {

    private LimitedEditText chatText;
    private LimitedEditText nameEdit;
    private EventListener listener;
    private boolean genericMode = false;

    public InputPanel(Context context) {
        super(context);
    }

    public InputPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        chatText = (LimitedEditText) findViewById(R.id.chat_text);
        nameEdit = (LimitedEditText) findViewById(R.id.name_edit);
        findViewById(R.id.emoji_toggle).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEmojiToggle();
                }
            }
        });
        findViewById(R.id.record).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRecorderToggle();
                }
            }
        });
    }

    /**
     * The emoji panel is the one the toggle opens; it reports its picks through
     * EmojiPanel.addEmojiEventListener.
     */
    public void addEventListener(EventListener listener, EmojiPanel emojiPanel) {
        this.listener = listener;
    }

    /**
     * In generic mode the panel edits the name field instead of the chat field.
     */
    public void setGenericMode(boolean genericMode) {
        this.genericMode = genericMode;
    }

    @Override
    public void onEmojiSelected(String emoji) {
        (genericMode ? nameEdit : chatText).insertEmoji(emoji);
    }

    public interface EventListener {
        void onEmojiToggle();

        void onRecorderToggle();
    }
}
