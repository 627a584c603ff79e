package com.dalmemex.client.emoji.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

import com.dalmemex.client.emoji.EmojiLoader;
import com.dalmemex.client.emoji.parser.EmojiParser;

/**
 * Input filter that shows the emoji typed or pasted into a text view as emoji images. Text without
 * emoji is accepted as it is.
 */
public class EmojiFilter implements InputFilter {

    private final TextView view;

    public EmojiFilter(TextView view) {
        this.view = view;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence input = source.subSequence(start, end);
        EmojiLoader loader = EmojiLoader.getInstance(view.getContext());
        if (new EmojiParser(loader.getEmojiMapper()).find(input).isEmpty()) {
            return null;
        }
        return loader.emojify(input, view);
    }
}
