/*
 * An EditText that caps input in graphemes, counting code points with each emoji match as one. It
 * draws a "remaining/max" counter at the right edge. The cap comes from the android:maxLength
 * attribute or from setMaxLength. MaxLengthWatcher deletes characters before the cursor while the
 * count exceeds it. counterWidth widens the right padding so text stops short of the counter. A 0
 * cap means unlimited; a 2000 cap draws no counter and reserves no width.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dalmemex.R;
import com.dalmemex.client.emoji.EmojiLoader;
import com.dalmemex.client.emoji.parser.EmojiParser;
import com.dalmemex.client.emoji.util.EmojiFilter;
import com.dalmemex.util.Log;

import java.lang.ref.WeakReference;
import java.text.Normalizer;

public class LimitedEditText extends AppCompatEditText {

  private static final String TAG = LimitedEditText.class.getSimpleName();

  /**
   * Equals defaultLength; both mean no cap.
   */
  public static final int UNLIMITED = 0;
  private final int widthSampleLength = 3;
  private final int defaultLength = 0;
  private int counterWidth = 0;
  private int maxLength;
  private Paint paint;
  private boolean maxLengthReached = false;
  private boolean showCounter = true;

  private OnKeyboardDismissHandler keyboardDismissHandler;


  public LimitedEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);

    // Only this constructor installs EmojiFilter. setFilters replaces the whole filter array, so
    // the length is enforced by MaxLengthWatcher.
    setFilters(new InputFilter[]{new EmojiFilter(this)});
  }

  public LimitedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(attrs);
  }

  public LimitedEditText(Context context) {
    super(context);
    init(null);
  }

  private void init(AttributeSet attrs) {
    paint = new Paint();
    paint.setColor(Color.GRAY);
    paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.edit_text_counter_font_size));
    maxLength = defaultLength;

    if (attrs != null) {
      // Reads the raw android-namespace attribute, giving 0 when absent. counterWidth stays 0
      // until setMaxLength runs.
      maxLength = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLength", defaultLength);
    }
    addTextChangedListener(new MaxLengthWatcher(this));
  }


  class MaxLengthWatcher implements TextWatcher {

    /**
     * Held weakly, so the watcher does nothing once the field is cleared.
     */
    private WeakReference<EditText> editTextRef;

    MaxLengthWatcher(EditText editText) {
      this.editTextRef = new WeakReference<>(editText);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
      CharSequence input = s;

      if (maxLength != 0) {
        if (maxLength > 0) {
          EditText editText = editTextRef.get();
          if (editText != null) {
            // The watcher detaches first so its own deletions don't re-enter onTextChanged, then
            // reattaches.
            editText.removeTextChangedListener(this);
            int inputLength = getGraphemeLength(input);
            // trim characters from the end of text if we reached maxLength
            while (inputLength > 0 && inputLength > maxLength) {
              int sel = editText.getSelectionEnd();
              if (sel <= 0) sel = editText.getText().length();
              editText.getText().delete(sel - 1, sel);
              inputLength = getGraphemeLength(s);
            }
            editText.addTextChangedListener(this);
          }
        }

      }

    }

    public void afterTextChanged(Editable s) {
    }
  }

  public int getNormalizedStringLength(CharSequence s) {
    // NFC merges combining sequences before code points are counted. Example: "e" plus a combining
    // acute counts 1.
    String normalized = Normalizer.normalize(s, Normalizer.Form.NFC);
    int length = normalized.length();
    int count = 0;
    for (int offset = 0; offset < length; ) {
      int codePoint = normalized.codePointAt(offset);
      offset += Character.charCount(codePoint);
      count++;
    }
    return count;
  }

  /**
   * Counts UTF-8 bytes: 1 up to 0x7F, 2 up to 0x7FF, 4 for a surrogate pair (the low half is
   * skipped), 3 otherwise. Example: "a", "é", "€" give 1+2+3 = 6.
   */
  public int getStringLength(CharSequence s) {
    int count = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c <= 0x7F) {
        count++;
      } else if (c <= 0x7FF) {
        count += 2;
      } else if (Character.isHighSurrogate(c)) {
        count += 4;
        i++;
      } else {
        count += 3;
      }
    }
    return count;
  }

  /**
   * Counts code points, with each emoji match counted once. An emoji spanning 2 code points
   * subtracts 2 - 1 = 1, so "hi" plus that emoji counts 3.
   */
  public int getGraphemeLength(CharSequence s) {
    String str = s.toString();
    int count = str.codePointCount(0, str.length());
    // A fresh parser is built on every call, and onDraw calls this each frame.
    EmojiParser parser = new EmojiParser(EmojiLoader.getInstance(getContext()).getEmojiMapper());
    for (EmojiParser.Emoji emoji : parser.find(s)) {
      count -= str.codePointCount(emoji.getStartIndex(), emoji.getEndIndex()) - 1;
    }
    return count;
  }

  public void setMaxLength(int maxLength) {
    if (maxLength >= 0) {
      this.maxLength = maxLength;
      // Reserves the width of "00" plus the cap in the counter paint. Example: cap 140 measures
      // "00140".
      this.counterWidth = (int) getLimitTextWidth("00" + Integer.toString(maxLength));
      if (maxLength == 2000) counterWidth = 0;
    } else {
      // A negative cap falls back to unlimited with no counter space.
      this.maxLength = defaultLength;
      this.counterWidth = 0;
    }
  }

  public int getMaxLength() {
    return this.maxLength;
  }

  public void removeTextSizeLimit() {
    setMaxLength(defaultLength);
  }

  protected float getLimitTextWidth(String t) {
    float[] widths = new float[t.length()];
    paint.getTextWidths(t, widths);
    float width = 0;
    for (float w : widths) {
      width += w;
    }
    return width;
  }

  protected float getLimitIndicatorX(String t) {
    // The right edge of the scrolled visible area, minus the text width and a 3dp margin.
    return (getWidth() + getScrollX()) - getLimitTextWidth(t)
            - ViewUtils.dpToPx(getContext(), widthSampleLength);
  }

  protected float getLimitIndicatorY(String t) {
	  
    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
    // Ascent is negative, so half of height minus (ascent + descent) gives a baseline that centres
    // the text vertically.
    float spacing = getHeight() - (fontMetrics.ascent + fontMetrics.descent);
    return (spacing / 2) + getScrollY() + 0;
  }

  public int getCompoundPaddingRight() {
    // Adds the counter's reserved width so typed text stops before the counter.
    return super.getCompoundPaddingRight() + counterWidth;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if ((maxLength != defaultLength) && (maxLength != 2000) && showCounter) {
      // Remaining is the cap minus the grapheme count. Example: cap 140 with "hi" draws "138/140".
      String limit = Integer.toString((maxLength - getGraphemeLength(getText())))  + '/' + maxLength;
      canvas.drawText(limit, getLimitIndicatorX(limit), getLimitIndicatorY(limit), paint);
    }
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Only a back key-up goes to the handler; returning true consumes it, otherwise default
    // handling runs.
    if (this.keyboardDismissHandler != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      if (event.getAction() == KeyEvent.ACTION_UP) {
        if (this.keyboardDismissHandler.onKeyboardDismiss()) {
          return true;
        }
      }
    }
    return super.onKeyPreIme(keyCode, event);
  }

  public void setOnKeyboardDismiss(OnKeyboardDismissHandler eventHandler) {
    this.keyboardDismissHandler = eventHandler;
  }

  public interface OnKeyboardDismissHandler {
    boolean onKeyboardDismiss();
  }

  /**
   * This flag changes only through setIsMaxLength; nothing here derives it from the text.
   */
  public boolean isMaxLength() {
    return maxLengthReached;
  }

  public void setIsMaxLength(boolean maxLength) {
    this.maxLengthReached = maxLength;
  }

  public void insertEmoji(String emoji) {
    int start = getSelectionStart();
    int end = getSelectionEnd();
    Log.d("emoji locked", "emoji locked " + Math.min(start, end) + " " + Math.max(start, end));

    // Start may exceed end, so the range is ordered before replacing.
    getText().replace(Math.min(start, end), Math.max(start, end), emoji);

    // getText() already includes the emoji here. With a cap of 0 the test fails, so the cursor
    // stays where the edit left it.
    if (getText().length() + emoji.length() <= getMaxLength()) {
      setSelection(Math.min(start, end) + emoji.length());
    }
  }

  @Override
  public void invalidateDrawable(@NonNull Drawable drawable) {
    // Emoji drawables redraw the whole view; other drawables use the default invalidation.
    if (drawable instanceof EmojiLoader.EmojiDrawable) {
      invalidate();
    } else {
      super.invalidateDrawable(drawable);
    }
  }


}
