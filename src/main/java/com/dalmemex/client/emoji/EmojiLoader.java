package com.dalmemex.client.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.LruCache;
import android.widget.TextView;

import com.dalmemex.client.emoji.parser.EmojiParser;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Emoji images are the assets "emoticons/<code points>.png", each code point in hex and joined by
 * '-' (for example "1f1ef-1f1f5.png" is the flag of Japan). emojify puts them in place of the
 * emoji characters of a text, sized to the text of the view that shows it.
 */
public class EmojiLoader {

    private static final String TAG = EmojiLoader.class.getSimpleName();
    private static final String EMOJI_FOLDER = "emoticons";
    private static final String EMOJI_EXTENSION = ".png";

    private static EmojiLoader instance;

    private final Context context;
    /**
     * Emoji text to the asset file that draws it.
     */
    private final Map<String, String> emojiMapper = new HashMap<>();
    private final List<String> emojis = new ArrayList<>();
    private final LruCache<String, Bitmap> bitmapCache = new LruCache<>(64);

    public static synchronized EmojiLoader getInstance(Context context) {
        if (instance == null) {
            instance = new EmojiLoader(context.getApplicationContext());
        }
        return instance;
    }

    private EmojiLoader(Context context) {
        this.context = context;
        String[] files;
        try {
            files = context.getAssets().list(EMOJI_FOLDER);
        } catch (IOException e) {
            Log.e(TAG, "cannot list " + EMOJI_FOLDER, e);
            files = new String[0];
        }
        Arrays.sort(files);
        for (String file : files) {
            if (!file.endsWith(EMOJI_EXTENSION)) {
                continue;
            }
            String emoji = toEmoji(file.substring(0, file.length() - EMOJI_EXTENSION.length()));
            if (emoji != null) {
                emojiMapper.put(emoji, EMOJI_FOLDER + "/" + file);
                emojis.add(emoji);
            }
        }
    }

    private static String toEmoji(String codePoints) {
        StringBuilder emoji = new StringBuilder();
        try {
            for (String hex : codePoints.split("-")) {
                emoji.appendCodePoint(Integer.parseInt(hex, 16));
            }
        } catch (IllegalArgumentException e) {
            return null;
        }
        return emoji.toString();
    }

    public Map<String, String> getEmojiMapper() {
        return Collections.unmodifiableMap(emojiMapper);
    }

    /**
     * Every known emoji, in the order of their file names.
     */
    public List<String> getEmojis() {
        return Collections.unmodifiableList(emojis);
    }

    /**
     * Returns null for a null text. Emoji that already carry an emoji image are left as they are.
     */
    public SpannableStringBuilder emojify(CharSequence text, TextView view) {
        if (text == null) {
            return null;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int size = Math.round(view.getTextSize());
        for (EmojiParser.Emoji emoji : new EmojiParser(emojiMapper).find(text)) {
            int start = emoji.getStartIndex();
            int end = emoji.getEndIndex();
            if (hasEmojiSpan(builder, start, end)) {
                continue;
            }
            EmojiDrawable drawable = getEmojiDrawable(emoji.getEmoji());
            drawable.setBounds(0, 0, size, size);
            drawable.setCallback(view);
            builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    private static boolean hasEmojiSpan(Spanned text, int start, int end) {
        for (ImageSpan span : text.getSpans(start, end, ImageSpan.class)) {
            if (span.getDrawable() instanceof EmojiDrawable) {
                return true;
            }
        }
        return false;
    }

    /**
     * The image of a known emoji, without bounds.
     */
    public EmojiDrawable getEmojiDrawable(String emoji) {
        return new EmojiDrawable(loadBitmap(emojiMapper.get(emoji)));
    }

    private Bitmap loadBitmap(String asset) {
        if (asset == null) {
            return null;
        }
        Bitmap bitmap = bitmapCache.get(asset);
        if (bitmap == null) {
            try (InputStream in = context.getAssets().open(asset)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                Log.e(TAG, "cannot read " + asset, e);
            }
            if (bitmap != null) {
                bitmapCache.put(asset, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Draws one emoji image scaled into its bounds; draws nothing when the image could not be read.
     */
    public static class EmojiDrawable extends Drawable {
        private final Bitmap bitmap;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        EmojiDrawable(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        public void draw(Canvas canvas) {
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, null, getBounds(), paint);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return bitmap == null ? -1 : bitmap.getWidth();
        }

        @Override
        public int getIntrinsicHeight() {
            return bitmap == null ? -1 : bitmap.getHeight();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
