/*
 * Static helpers that scroll a RecyclerView until a given child or adapter position is centered.
 * The scrolls are posted to the main looper.
 */
package com.renvivel.ycf.widgetpool.recyclerview;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * An enum with no constants cannot be instantiated, so it serves only as a holder for static
 * methods.
 */
public enum RecyclerViewUnit {
    ;


    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void centerView(final RecyclerView recyclerView, View view) {
        final int rvWidth = recyclerView.getWidth();
        final int vWidth = view.getWidth();
        final int vLeft = view.getLeft();

        // Offset that moves the view's center onto the center of the parent.
        final ViewGroup parentView = (ViewGroup) recyclerView.getParent();
        final double parentDx = parentView == null ? 0 : (parentView.getWidth() - rvWidth) * 0.5D;
        // Example: rvWidth 1000, vWidth 200, vLeft 600 and a parent as wide as the list give
        // parentDx 0 and dx = 600 - 400 = 200. Scrolling 200 moves the left edge to 400 and the
        // center to 500. The int cast truncates any fraction toward zero.
        final double dx = parentDx + (vLeft - (rvWidth - vWidth) * 0.5D);
        final int offset = (int) dx;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollBy(offset, 0);
            }
        });
    }

    public static void centerItemAt(final RecyclerView recyclerView, final int position) {
        // A direct jump brings the item into range before the posted lookup tries to find its
        // holder.
        recyclerView.scrollToPosition(position);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the lookup runs after scrollToPosition(position) and after the current main-thread
                // message. A null holder leaves the list as is.
                final RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(position);
                if(viewHolder == null) {
                    return;
                }
                final View view = viewHolder.itemView;
                RecyclerViewUnit.centerView(recyclerView, view);
            }
        });
    }
}
