package com.dalmemex.client.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.dalmemex.client.emoji.parser.EmojiParser;
import com.dalmemex.client.emoji.util.EmojiFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmojiTest {

    private static final String GRIN = "\uD83D\uDE00";
    private static final String HEART = "\u2764\uFE0F";
    private static final String FLAG_JP = "\uD83C\uDDEF\uD83C\uDDF5";
    private static final String UNKNOWN = "\uD83D\uDE01";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void parserFindsTheLongestKnownEmojiAndSkipsTheRest() {
        EmojiParser parser = new EmojiParser(EmojiLoader.getInstance(context).getEmojiMapper());

        assertTrue(parser.find("plain text :) 123").isEmpty());
        assertTrue(parser.find(UNKNOWN).isEmpty());

        List<EmojiParser.Emoji> found = parser.find("a" + GRIN + HEART + " " + FLAG_JP + UNKNOWN);
        assertEquals(3, found.size());
        assertEquals(1, found.get(0).getStartIndex());
        assertEquals(3, found.get(0).getEndIndex());
        // the variation selector goes with the heart
        assertEquals(3, found.get(1).getStartIndex());
        assertEquals(5, found.get(1).getEndIndex());
        // a flag is one emoji of two code points, not two
        assertEquals(6, found.get(2).getStartIndex());
        assertEquals(10, found.get(2).getEndIndex());
    }

    @Test
    public void emojifyPutsImagesOverEmojiOnly() {
        EditText view = new EditText(context);
        EmojiLoader loader = EmojiLoader.getInstance(context);

        Spanned plain = loader.emojify("no emoji here", view);
        assertEquals(0, plain.getSpans(0, plain.length(), ImageSpan.class).length);
        assertNull(loader.emojify(null, view));

        Spanned text = loader.emojify("ok " + GRIN + "!", view);
        assertEquals("ok " + GRIN + "!", text.toString());
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertTrue(spans[0].getDrawable() instanceof EmojiLoader.EmojiDrawable);
        assertEquals(3, text.getSpanStart(spans[0]));
        assertEquals(5, text.getSpanEnd(spans[0]));

        // emojifying again adds no second image
        Spanned again = loader.emojify(text, view);
        assertEquals(1, again.getSpans(0, again.length(), ImageSpan.class).length);
    }

    @Test
    public void filterShowsTypedEmojiAsImagesAndLetsPlainTextThrough() {
        EditText edit = new EditText(context);
        EmojiFilter filter = new EmojiFilter(edit);
        edit.setFilters(new InputFilter[]{filter});

        assertNull(filter.filter("hello", 0, 5, new SpannableString(""), 0, 0));

        edit.setText("hello");
        assertEquals(0, edit.getText().getSpans(0, edit.length(), ImageSpan.class).length);

        edit.append(" " + GRIN + FLAG_JP);
        assertEquals("hello " + GRIN + FLAG_JP, edit.getText().toString());
        assertEquals(2, edit.getText().getSpans(0, edit.length(), ImageSpan.class).length);
    }
}
