package com.renvivel.ycf.widgetpool.common;

import android.graphics.Rect;
import android.widget.BaseExpandableListAdapter;

/**
 * Base adapter that BaseGridAdapter lays out as a grid; subclasses supply the bounds and sizes of each child and
 * group.
 */
public abstract class ExpandableTileAdapter extends BaseExpandableListAdapter {
    /**
     * Remains (-1, -1) until setSelection is called.
     */
    protected BaseGridAdapter.CollagePosition selection = new BaseGridAdapter.CollagePosition(-1, -1);

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    ExpandableTileAdapter() {}

    abstract public Object getGroup(int groupPosition);

    public abstract Rect getChildBounds(int groupIndex);

    public abstract int getColumnCount(int groupIndex);

    public abstract int getHorizontalSpacing(int groupIndex);

    public abstract int getVerticalSpacing(int groupIndex);

    public boolean isExpandable() {
        return false;
    }

    /** Does nothing by default; subclasses may override. */
    public void setDimmed(boolean dimmed) {; }

    public void setSelection(BaseGridAdapter.CollagePosition selection) {
        this.selection = selection;
    }

    public BaseGridAdapter.CollagePosition getSelection() {
        return selection;
    }
}
