/*
 * Swipe callback for a RecyclerView that refuses drag-to-move and leaves swipe handling to
 * subclasses, while drawing a colored strip, a white clear icon and an optional text label behind
 * an item as it slides. The drawables and margin are built lazily on the first onChildDraw from
 * the stored context. Callers set the strip color and label through the setters, and both are read
 * again on every draw.
 */
package com.zalsatix.recycler;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsatix.eventbrowser.R;

public abstract class RecyclerSwipeHelper extends ItemTouchHelper.SimpleCallback {
  private Drawable background;
  private Drawable deleteIcon;
  private boolean initiated;
  /**
   * Pixel gap between the icon's right edge and the item's right edge.
   */
  private int xMarkMargin;
  private String leftSwipeLabel;
  private int leftColorCode;
  private Context context;

  public RecyclerSwipeHelper(int dragDirs, int swipeDirs, Context context) {
    super(dragDirs, swipeDirs);
    this.context = context;
  }

  /**
   * Runs once, guarded by initiated, so resources are loaded on the first draw rather than in the
   * constructor.
   */
  private void init() {
    background = new ColorDrawable();
    Resources resources = context.getResources();
    xMarkMargin = (int) resources.getDimension(R.dimen.clear_notification_dim);
    deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_clear_white);
    // SRC_ATOP tints every opaque pixel of the icon white and keeps its transparency.
    deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    initiated = true;
  }

  @Override
  public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
    // Returning false rejects every reorder, so items never move by drag.
    return false;
  }

  @Override
  public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

  @Override
  public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    return super.getSwipeDirs(recyclerView, viewHolder);
  }

  @Override
  public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
    View itemView = viewHolder.itemView;

    if (!initiated) {
      init();
    }

    int itemHeight = itemView.getBottom() - itemView.getTop();

    // swiping from right to left, deleting item
    ((ColorDrawable) background).setColor(getLeftColorCode());
    // The strip runs from the item's right edge moved by dX back to that edge; swiping left with
    // right 1080 and dX -200 gives a strip from 880 to 1080.
    background.setBounds(
        itemView.getRight() + (int) dX,
        itemView.getTop(),
        itemView.getRight(),
        itemView.getBottom());
    background.draw(c);

    int intrinsicWidth = deleteIcon.getIntrinsicWidth();
    int intrinsicHeight = deleteIcon.getIntrinsicHeight();

    // The icon stays right-aligned and vertically centered; an item at top 100 with height 200 and
    // a 48 px icon puts the icon's top at 100 + (200 - 48) / 2 = 176.
    int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
    int xMarkRight = itemView.getRight() - xMarkMargin;
    int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
    int xMarkBottom = xMarkTop + intrinsicHeight;
    deleteIcon.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
    deleteIcon.draw(c);
    if (getLeftSwipeLabel() != null) {
      Paint paint = new Paint();

      paint.setColor(Color.WHITE);
      paint.setTextSize(48f);
      paint.setTextAlign(Paint.Align.CENTER);

      // The label is centered horizontally at 40 px right of the icon's left edge, with its
      // baseline 10 px below the icon's top, using fixed pixel offsets and a 48 px text size.
      c.drawText(getLeftSwipeLabel(), xMarkLeft + 40, xMarkTop + 10, paint);
    }
    // The superclass applies the dX/dY translation to the item view after the background has been
    // drawn.
    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
  }

  public String getLeftSwipeLabel() {
    return leftSwipeLabel;
  }

  public void setLeftSwipeLabel(String leftSwipeLabel) {
    this.leftSwipeLabel = leftSwipeLabel;
  }

  public int getLeftColorCode() {
    return leftColorCode;
  }

  public void setLeftColorCode(int leftColorCode) {
    this.leftColorCode = leftColorCode;
  }
}
