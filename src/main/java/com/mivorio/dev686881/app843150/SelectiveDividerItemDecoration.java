/*
 * Reserves space for and draws the theme's list divider before RecyclerView items whose holders
 * ask for one, and adds extra padding at the first and last content items. The constructor reads
 * the divider drawable and the padding dimension. getItemOffsets and onDraw both consult
 * shouldDrawDivider and both skip adapter position 0, so the space reserved and the dividers drawn
 * stay in step. Holders implementing the nested Selectable interface decide for themselves; other
 * holders get drawDefault. Orientation chooses whether space and dividers sit on an item's top
 * edge or its left edge.
 */
package com.mivorio.dev686881.app843150;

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
    /**
     * Set to true in the constructor; it moves the leading edge padding from position 0 to
     * position 1.
     */
    private boolean hasHeader;
    /**
     * Added to the leading side of every item that gets a divider, while edgePadding is added only
     * at the start of the first content item and the end of the last.
     */
    private int padding;
    private int edgePadding;
    /** Whether holders that are not Selectable get a divider */
    private boolean drawDefault;
    /**
     * Holds LinearLayoutManager.VERTICAL or HORIZONTAL; the constructor rejects anything else.
     */
    private int orientation;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Only one attribute is requested, so index 0 below refers to listDivider; the array is
        // recycled as soon as the drawable is read.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{
                android.R.attr.listDivider
        });

        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = padding;
    }

    /**
     * Evaluated again on every layout and draw pass, so a holder can switch its divider on or off
     * by changing what isSelectable returns.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof Selectable) {
            return ((Selectable) holder).isSelectable();
        }
        return drawDefault;
    }



    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        int start = 0, end = 0;
        // With a header and 10 items, position 1 gets start = edgePadding and position 9 gets end
        // = edgePadding. Because this is an else-if, a single content item (position 1 of 2) gets
        // only the start padding.
        if (itemPosition == ((hasHeader) ? 1 : 0)) {
            start = edgePadding;
        } else if (itemPosition == parent.getAdapter().getItemCount() - 1) {
            end = edgePadding;
        }
        // For a 1px divider, padding 16 and edgePadding 16, position 1 in vertical mode gets a top
        // offset of 1 + 16 + 16 = 33.
        if (itemPosition > 0 && shouldDrawDivider(view, parent)) {
            start += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + start, 0, end);
            }else{
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + start, 0, end, 0);
            }
        } else {
            // Without a divider, only the edge paddings computed above are applied.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, start, 0, end);
            } else {
                outRect.set(start, 0, end, 0);
            }
        }
    }


    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // The divider spans the parent's width inside its padding, not the child's own width.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();

            // Position 0 is skipped, as in getItemOffsets, whichever child is attached first.
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider is placed at the child's top minus its margin, plus the rounded
                    // translation, so it follows animated items and fills the first dividerHeight
                    // pixels of the space reserved above the child.
                    final int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    final int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();

            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // This is the horizontal counterpart: the divider fills the first dividerWidth
                    // pixels to the left of the child and spans the parent's padded height.
                    final int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    final int right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }

    /**
     * Implemented by view holders; returning true gives that item a divider and its leading
     * padding.
     */
    public interface Selectable {
        boolean isSelectable();
    }
}
