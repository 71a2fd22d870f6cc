/*
 * RecyclerView decoration that draws list dividers only before items that opt in. A view holder
 * implementing Selectable gets a divider when isSelected returns true; other holders follow
 * selectAll. getItemOffsets reserves edge insets for the first item after the header and for the
 * last item. It also reserves divider size plus padding for selected items. onDraw paints the
 * theme's list divider at the leading edge of each selected child.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    private boolean hasHeader;
    private int padding;
    /**
     * Set equal to padding in the constructor; it is the extra space at the start of the first
     * item and the end of the last.
     */
    private int edgeInset;
    /**
     * Defaults to false, so non-Selectable holders get no divider.
     */
    private boolean selectAll;

    public interface Selectable {
        boolean isSelected();
    }

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider is the theme's listDivider drawable.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();
        // Rejects any orientation other than the two LinearLayoutManager constants before the
        // value is stored.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // Position 0 is treated as a header: it never gets a divider, and the first real item is
        // at position 1.
        this.hasHeader = true;
        this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.edgeInset = padding;
    }

    private boolean shouldDivide(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof Selectable) {
            return ((Selectable) viewHolder).isSelected();
        }
        return selectAll;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int offsetStart = 0;
        int offsetEnd = 0;
        // The first real item gets the start inset. The last item gets the end inset only when it
        // is not also the first, because of the else-if.
        if (itemPosition == (hasHeader ? 1 : 0)) {
            offsetStart = edgeInset;
        } else if (itemPosition == itemCount - 1) {
            offsetEnd = edgeInset;
        }

        // Selected items past position 0 also reserve divider size plus padding at their start.
        // Example, vertical: padding 16, divider height 1, position 1 selected and not last: top =
        // 1 + 16 + 16 = 33, bottom = 0.
        if (itemPosition > 0 && shouldDivide(view, parent)) {
            offsetStart += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight() + offsetStart, 0, offsetEnd);
            } else {
                outRect.set(divider.getIntrinsicWidth() + offsetStart, 0, offsetEnd, 0);
            }
        } else {
            // Unselected items and the header keep only their edge insets.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, offsetStart, 0, offsetEnd);
            } else {
                outRect.set(offsetStart, 0, offsetEnd, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            int height = divider.getIntrinsicHeight();
            // Starts at child index 1, so the first attached child never gets a divider, whatever
            // its adapter position.
            for (int i = 1; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                if (shouldDivide(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The position is taken from the child's top less its top margin, plus its
                    // translation rounded to the nearest pixel. This keeps the divider moving with
                    // item animations.
                    int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    int bottom = top + height;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        } else {
            // Horizontal dividers span the parent's height inside its vertical padding and take
            // the drawable's intrinsic width.
            int top = parent.getPaddingTop();
            int bottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            int width = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; ++i) {
                View child = parent.getChildAt(i);
                if (shouldDivide(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    int right = left + width;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }
}
