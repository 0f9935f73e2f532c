package com.renvivel.ycf.funcam;

import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ag;
import android.view.View;

import com.renvivel.ycf.Globals;

/** A snap helper that aligns the target view to the center of the RecyclerView. */
public final class CenterSnapHelper extends ag
{
    private RecyclerView recyclerView;

    @Override
    public void a(RecyclerView recyclerView)
    {
        super.a(recyclerView);
        // Kept so that scrollToPosition and snapToView can post work later. Both of them do
        // nothing while this is still null.
        this.recyclerView = recyclerView;
    }

    @Override
    public int[] a(RecyclerView.LayoutManager layoutManager, View view)
    {
        // Index 0 holds the offset measured with OrientationHelper.a and index 1 the offset
        // measured with OrientationHelper.b. An axis that fails the layout manager's check stays
        // 0, so there is no movement along it.
        final int[] ret = new int[2];

        if (layoutManager.e())
            ret[0] = distanceToCenter(layoutManager, view, OrientationHelper.a(layoutManager));
        else
            ret[0] = 0;

        if (layoutManager.f())
            ret[1] = distanceToCenter(layoutManager, view, OrientationHelper.b(layoutManager));
        else
            ret[1] = 0;

        return ret;
    }

    /**
     * Signed distance from the child's center to the reference center, rounded to the nearest int.
     * With childStart 100, childSize 40, c() 10 and f() 200 it gives 120 - 110 = 10.
     */
    private static int distanceToCenter(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper)
    {
        final float childStart = helper.a(targetView);
        final float childSize = helper.e(targetView);
        final boolean clipToPadding = layoutManager.t();
        final float start = clipToPadding ? (childStart + childSize * 0.5f - (helper.c() + helper.f() * 0.5f)) :
                                            (childStart + childSize * 0.5f - (helper.e() * 0.5f));
        return Math.round(start);
    }

    public void scrollToPosition(final int position)
    {
        if (recyclerView != null)
        {
            recyclerView.a(position);
            // Runs on a later main-thread pass, after recyclerView.a(position) has returned. If no
            // holder is found for position then, nothing snaps.
            Globals.postToMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (recyclerView != null)
                    {
                        final RecyclerView.ViewHolder viewHolder = recyclerView.d(position);
                        if (viewHolder != null)
                            snapToView(viewHolder.itemView);
                    }
                }
            });
        }
    }

    public void snapToView(final View view)
    {
        // The offset is computed when the posted task runs, not when this is called.
        Globals.postToMainThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (recyclerView != null)
                {
                    final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    final int[] ret = a(layoutManager, view);
                    recyclerView.a(ret[0], ret[1]);
                }
            }
        });
    }
}
