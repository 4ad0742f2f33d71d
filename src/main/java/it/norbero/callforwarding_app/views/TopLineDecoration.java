/*
 * Reads the theme's listDivider drawable once in the constructor, reserves its height above the
 * adapter's first item in getItemOffsets, and paints it in onDraw. When the theme has no divider,
 * the offset is 0 and nothing is drawn.
 */
package it.norbero.callforwarding_app.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the theme's list divider above the first item, so the list is closed at its top as the
 * dividers close each item at its bottom.
 */
public class TopLineDecoration extends RecyclerView.ItemDecoration {

    private final Drawable line;
    private final int height;

    public TopLineDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        line = a.getDrawable(0);
        a.recycle();
        // A divider with no intrinsic height, such as a color drawable that reports -1, still gets
        // 1 pixel through Math.max.
        height = line == null ? 0 : Math.max(1, line.getIntrinsicHeight());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only adapter position 0 gets a top offset; every other item gets none.
        outRect.set(0, parent.getChildAdapterPosition(view) == 0 ? height : 0, 0, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (line == null) return;

        // Only attached children are checked, so once item 0 scrolls out of view, no line is
        // drawn.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == 0) {
                // Measured from the outer edge of the child's top margin; the cast holds because
                // RecyclerView's layout params extend MarginLayoutParams.
                int top = child.getTop() - ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).topMargin;
                // The line spans the list's width inside its left and right padding.
                line.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + height);
                line.draw(c);
            }
        }
    }
}
