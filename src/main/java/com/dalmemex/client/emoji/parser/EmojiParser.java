package com.dalmemex.client.emoji.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds the emoji of a text: at each position the longest sequence that the mapper knows, with a
 * trailing variation selector (U+FE0F) taken into the match.
 */
public class EmojiParser {

    private static final char VARIATION_SELECTOR = '\uFE0F';

    private final Map<String, String> emojiMapper;
    private int maxLength = 0;

    public EmojiParser(Map<String, String> emojiMapper) {
        this.emojiMapper = emojiMapper;
        for (String emoji : emojiMapper.keySet()) {
            maxLength = Math.max(maxLength, emoji.length());
        }
    }

    public List<Emoji> find(CharSequence text) {
        List<Emoji> found = new ArrayList<>();
        if (text == null) {
            return found;
        }
        String s = text.toString();
        int i = 0;
        while (i < s.length()) {
            int end = -1;
            for (int len = Math.min(maxLength, s.length() - i); len > 0; len--) {
                if (emojiMapper.containsKey(s.substring(i, i + len))) {
                    end = i + len;
                    break;
                }
            }
            if (end < 0) {
                i++;
                continue;
            }
            String emoji = s.substring(i, end);
            if (end < s.length() && s.charAt(end) == VARIATION_SELECTOR) {
                end++;
            }
            found.add(new Emoji(emoji, i, end));
            i = end;
        }
        return found;
    }

    public static class Emoji {
        private final String emoji;
        private final int startIndex;
        private final int endIndex;

        Emoji(String emoji, int startIndex, int endIndex) {
            this.emoji = emoji;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        /**
         * The key of the mapper, without a trailing variation selector.
         */
        public String getEmoji() {
            return emoji;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }
}
