// Stands in for androidx.recyclerview.widget.DividerItemDecoration (androidx RecyclerView library, not
// served by the registries): draws the theme's list divider below each item of a vertical list.
package androidx.recyclerview.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    public static final int VERTICAL = LinearLayout.VERTICAL;

    private final Drawable divider;
    private final int height;

    /** Only the vertical orientation is used by the app. */
    public DividerItemDecoration(Context context, int orientation) {
        // The library class also accepts HORIZONTAL and draws dividers beside items; this stub
        // throws for any other orientation.
        if (orientation != VERTICAL) {
            throw new IllegalArgumentException("Only VERTICAL is supported here");
        }
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
        // The library offsets by the intrinsic height as is; here a divider is at least one pixel.
        height = divider == null ? 0 : Math.max(1, divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int bottom = child.getBottom() + ((ViewGroup.MarginLayoutParams) child.getLayoutParams()).bottomMargin;
            divider.setBounds(parent.getPaddingLeft(), bottom - height, parent.getWidth() - parent.getPaddingRight(), bottom);
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, height);
    }
}
