/*
 * Lays items out in one horizontal row and snaps scrolling to a single item.
 */
package w.discretescrollview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A horizontal list that settles on one item at a time.
 */
public class DiscreteScrollView extends RecyclerView {

    public DiscreteScrollView(Context context) {
        // Delegates, so both constructors set the layout manager and the snap helper.
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // PagerSnapHelper settles on the item nearest the center after a drag or fling.
        new PagerSnapHelper().attachToRecyclerView(this);
    }
}
