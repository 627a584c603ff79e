/*
 * Fills its bounds with a solid color and draws one white, bold, anti-aliased character centered
 * on top, sized to half the bounds height. Alpha and color filter changes apply to the character
 * only.
 */
package com.dalmemex.client.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

public class CharacterDrawable extends ColorDrawable {

    private final Paint textPaint;
    private final Paint strokePaint;
    private final char character;

    public CharacterDrawable(char character, int color) {
        super(color);
        this.character = character;
        this.textPaint = new Paint();
        this.strokePaint = new Paint();

        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);

        strokePaint.setColor(toDarkerColor(color));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(10f);
    }

    /**
     * Scales each channel by 0.9 and drops alpha, so 200, 100, 50 becomes 180, 90, 45, fully
     * opaque.
     */
    private int toDarkerColor(int color) {
        float factor = 0.9f;
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.rgb(
                (int) (r * factor),
                (int) (g * factor),
                (int) (b * factor));
    }

    @Override
    public void draw(final Canvas canvas) {
        // The inherited draw paints the solid background first, so the character sits on top.
        super.draw(canvas);
        Rect bounds = getBounds();

        int height = Math.abs(bounds.top - bounds.bottom);
        int width = Math.abs(bounds.left - bounds.right);
        textPaint.setTextSize(height / 2);
        // The baseline is offset by half of descent plus ascent, with ascent negative, so the
        // glyph is centered vertically; at height 100 the text size is 50.
        canvas.drawText(String.valueOf(character), width / 2, height / 2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        textPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Always reports translucent, whatever the fill color.
        return PixelFormat.TRANSLUCENT;
    }

}
