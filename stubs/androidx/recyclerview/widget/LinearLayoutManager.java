// Stands in for androidx.recyclerview.widget.LinearLayoutManager (androidx RecyclerView library, not
// served by the registries): tells the RecyclerView stand-in to lay its items out one below the other.
package androidx.recyclerview.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int VERTICAL = LinearLayout.VERTICAL;

    public LinearLayoutManager(Context context) {
    }

    public int getOrientation() {
        return VERTICAL;
    }
}
