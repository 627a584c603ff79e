/*
 * Lays out and paints dividers for a RecyclerView grid. getItemOffsets reserves a vertical
 * divider's width left of each cell outside the first column, and a horizontal divider's height
 * above each cell outside the first row. onDraw then paints vertical dividers beside the first
 * row's attached children and horizontal dividers below each full row but the last. Grid
 * arithmetic counts from startIndex, so earlier positions sit outside the column math.
 */
package com.dalmemex.client.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {
  private Drawable verticalDivider;
  private Drawable horizontalDivider;
  private int spanCount;
  private int startIndex;

  public GridDividerItemDecoration(Drawable verticalDivider, Drawable horizontalDivider,
                                   int spanCount, int startIndex) {
    this.verticalDivider = verticalDivider;
    this.horizontalDivider = horizontalDivider;
    this.spanCount = spanCount;
    this.startIndex = startIndex;
  }

  @Override
  public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
    drawVerticalDividers(c, parent);
    drawHorizontalDividers(c, parent);
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);

    // Columns count from startIndex. Example: spanCount 3, startIndex 1, position 4 gives (4-1)%3
    // == 0, so it is first column and gets no left offset.
    boolean firstColumn = (parent.getChildAdapterPosition(view) - startIndex) % spanCount == 0 && parent.getChildAdapterPosition(view) >= startIndex;
    // Any position below startIndex + spanCount counts as first row, including positions before
    // startIndex, so none of them get a top offset.
    boolean firstRow = parent.getChildAdapterPosition(view) - startIndex < spanCount;

    if (!firstColumn) {
      outRect.left = verticalDivider.getIntrinsicWidth();
    }

    if (!firstRow) {
      outRect.top = horizontalDivider.getIntrinsicHeight();
    }
  }

  private void drawVerticalDividers(Canvas canvas, RecyclerView parent) {
    final int top = parent.getPaddingTop();
    final int bottom = parent.getHeight() - parent.getPaddingBottom();

    // getChildAt takes an attached-child index, not an adapter position. Each divider sits right
    // of a child in the first attached row and spans the padded height.
    for (int i = startIndex; i < startIndex + spanCount; i++) {
      View child = parent.getChildAt(i);
      // A null check covers fewer attached children than the span.
      if (child != null) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
        final int left = child.getRight() + params.rightMargin;
        final int right = left + verticalDivider.getIntrinsicWidth();

        verticalDivider.setBounds(left, top, right, bottom);
        verticalDivider.draw(canvas);
      }
    }
  }

  private void drawHorizontalDividers(Canvas canvas, RecyclerView parent) {
    final int childCount = parent.getChildCount();
    final int left = parent.getPaddingLeft();
    final int right = parent.getWidth() - parent.getPaddingRight();

    // Counts rows among attached children, skipping the row below the last one. Example: span 3,
    // startIndex 1, 7 children gives slots 6 and lastRow 2. That divides evenly, so lastRow drops
    // to 1 and only the line below row 0 is drawn.
    int slots = childCount - startIndex;
    int lastRow = slots / spanCount;

    if (slots % spanCount == 0) {
      lastRow--;
    }

    for (int i = 0; i < lastRow; i++) {
      // Each row's first child sets the line's y; the line spans the padded width.
      View child = parent.getChildAt(startIndex + i * spanCount);
      RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
      final int top = child.getBottom() + params.bottomMargin;
      final int bottom = top + horizontalDivider.getIntrinsicHeight();

      horizontalDivider.setBounds(left, top, right, bottom);
      horizontalDivider.draw(canvas);
    }
  }
}
