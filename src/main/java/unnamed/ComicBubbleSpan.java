package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

/**
 * Indents the first lines of an L-shaped comic bubble text by the avatar's width, so the text
 * flows around the avatar in the bubble's corner and uses the full width below it.
 */
public class ComicBubbleSpan implements LeadingMarginSpan.LeadingMarginSpan2 {
    private final int lines;
    private final int margin;

    public ComicBubbleSpan(int lines, int margin) {
        this.lines = lines;
        this.margin = margin;
    }

    @Override
    public int getLeadingMarginLineCount() {
        return lines;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return first ? margin : 0;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
    }
}
