package com.dalmemex.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmemex.ChatUsers;
import com.dalmemex.R;
import com.dalmemex.client.emoji.EmojiLoader;
import com.dalmemex.client.emoji.view.EmojiPanel;

import org.junit.Test;

/** Emoji from the chat room's emoji panel, sent in the text and shown as pictures. */
public class ChatEmojiTest extends ChatRoomCase {
    @Test
    public void pickedEmojiGoesIntoTheTextAndShowsAsAPicture() throws Exception {
        EmojiPanel panel = room.findViewById(R.id.emoji_drawer);
        room.findViewById(R.id.emoji_toggle).performClick();
        assertTrue(ChatUsers.await(5, () -> panel.getVisibility() == View.VISIBLE));
        EditText input = room.findViewById(R.id.chat_text);
        input.setText("hi ");
        input.setSelection(3);
        panel.performItemClick(null, 0, 0);
        String emoji = (String) panel.getAdapter().getItem(0);
        assertEquals("hi " + emoji, input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);

        room.findViewById(R.id.chat_send).performClick();
        assertEquals("hi " + emoji, peer.nextBody(10).getBody());
        assertTrue(ChatUsers.await(10, () -> pictures(room.mRecycleView) == 1));
    }

    /** Emoji pictures in the texts of the list. */
    private static int pictures(View view) {
        int count = 0;
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) view).getText();
            for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
                if (span.getDrawable() instanceof EmojiLoader.EmojiDrawable) count++;
            }
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) count += pictures(((android.view.ViewGroup) view).getChildAt(i));
        }
        return count;
    }
}
