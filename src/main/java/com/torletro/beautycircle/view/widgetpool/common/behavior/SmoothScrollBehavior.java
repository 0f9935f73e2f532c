package com.torletro.beautycircle.view.widgetpool.common.behavior;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps a list's first items clear of a header that floats over the list: the list gets top
 * padding of the header's height, and scrolls under the header.
 */
public class SmoothScrollBehavior {
    private final ViewGroup list;
    private int headerHeight;

    private SmoothScrollBehavior(ViewGroup list) {
        this.list = list;
    }

    public static SmoothScrollBehavior attach(ViewGroup list) {
        SmoothScrollBehavior behavior = new SmoothScrollBehavior(list);
        list.setClipToPadding(false);
        return behavior;
    }

    public void setHeaderHeight(int height) {
        if (height != headerHeight) {
            headerHeight = height;
            list.setPadding(list.getPaddingLeft(), height, list.getPaddingRight(), list.getPaddingBottom());
            if (list instanceof RecyclerView) {
                ((RecyclerView) list).scrollToPosition(0);
            }
        }
    }
}
