// Stands in for androidx.recyclerview.widget.RecyclerView (androidx RecyclerView library, not served
// by the registries): a vertical list that creates and binds one view holder per adapter item, in
// order, with item decorations. Only the members the app calls.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends LinearLayout and keeps every item as a child, whereas the library's RecyclerView creates
 * views only for visible items and recycles them while scrolling.
 */
public class RecyclerView extends LinearLayout {

    public static final int NO_POSITION = -1;

    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<ViewHolder> holders = new ArrayList<>();
    private final State state = new State();
    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layout instanceof LinearLayoutManager) {
            setOrientation(((LinearLayoutManager) layout).getOrientation());
        }
        requestLayout();
    }

    /** A size hint for the real list's layout passes; every item is laid out here anyway. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void addItemDecoration(ItemDecoration decor) {
        decorations.add(decor);
        applyItemOffsets();
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        holders.clear();
        removeAllViews();
        if (adapter != null) {
            bindAll();
        }
    }

    public int getChildAdapterPosition(View child) {
        for (ViewHolder holder : holders) {
            if (holder.itemView == child) {
                return holder.position;
            }
        }
        return NO_POSITION;
    }

    /** Creates and binds one view holder per item, in adapter order. */
    @SuppressWarnings("unchecked")
    private void bindAll() {
        // Binds each item once, when the adapter is set. This Adapter has no notify methods, so
        // only a new setAdapter call rebinds.
        for (int position = 0; position < adapter.getItemCount(); position++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
            holders.add(holder);
            addView(holder.itemView);
        }
        applyItemOffsets();
    }

    private void applyItemOffsets() {
        Rect sum = new Rect();
        Rect offsets = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            sum.setEmpty();
            for (ItemDecoration decor : decorations) {
                offsets.setEmpty();
                decor.getItemOffsets(offsets, child, this, state);
                sum.left += offsets.left;
                sum.top += offsets.top;
                sum.right += offsets.right;
                sum.bottom += offsets.bottom;
            }
            // Applies the decoration offsets as child margins; the library keeps them as separate
            // insets.
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            lp.setMargins(sum.left, sum.top, sum.right, sum.bottom);
            child.setLayoutParams(lp);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (ItemDecoration decor : decorations) {
            decor.onDraw(canvas, this, state);
        }
        super.dispatchDraw(canvas);
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ItemDecoration {

        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public static class State {
    }
}
