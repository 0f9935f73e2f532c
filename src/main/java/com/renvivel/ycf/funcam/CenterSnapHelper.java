package com.renvivel.ycf.funcam;

import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.view.View;

import com.renvivel.ycf.Globals;

/** A snap helper that aligns the target view to the center of the RecyclerView. */
public final class CenterSnapHelper extends LinearSnapHelper
{
    private RecyclerView recyclerView;

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView)
    {
        super.attachToRecyclerView(recyclerView);
        // Kept so that scrollToPosition and snapToView can post work later. Both of them do
        // nothing while this is still null.
        this.recyclerView = recyclerView;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View view)
    {
        // Index 0 holds the offset measured with the horizontal helper and index 1 the offset
        // measured with the vertical helper. An axis that fails the layout manager's check stays
        // 0, so there is no movement along it.
        final int[] ret = new int[2];

        if (layoutManager.canScrollHorizontally())
            ret[0] = distanceToCenter(layoutManager, view, OrientationHelper.createHorizontalHelper(layoutManager));
        else
            ret[0] = 0;

        if (layoutManager.canScrollVertically())
            ret[1] = distanceToCenter(layoutManager, view, OrientationHelper.createVerticalHelper(layoutManager));
        else
            ret[1] = 0;

        return ret;
    }

    /**
     * Signed distance from the child's center to the reference center, rounded to the nearest int.
     * With childStart 100, childSize 40, start after padding 10 and total space 200 it gives 120 - 110 = 10.
     */
    private static int distanceToCenter(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper)
    {
        final float childStart = helper.getDecoratedStart(targetView);
        final float childSize = helper.getDecoratedMeasurement(targetView);
        final boolean clipToPadding = layoutManager.getClipToPadding();
        final float start = clipToPadding ? (childStart + childSize * 0.5f - (helper.getStartAfterPadding() + helper.getTotalSpace() * 0.5f)) :
                                            (childStart + childSize * 0.5f - (helper.getEnd() * 0.5f));
        return Math.round(start);
    }

    public void scrollToPosition(final int position)
    {
        if (recyclerView != null)
        {
            recyclerView.scrollToPosition(position);
            // Runs on a later main-thread pass, after scrollToPosition has returned. If no
            // holder is found for position then, nothing snaps.
            Globals.postToMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (recyclerView != null)
                    {
                        final RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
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
                    final int[] ret = calculateDistanceToFinalSnap(layoutManager, view);
                    recyclerView.smoothScrollBy(ret[0], ret[1]);
                }
            }
        });
    }
}
