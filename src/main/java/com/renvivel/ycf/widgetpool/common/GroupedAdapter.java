/*
 * Abstract base that splits each group into rows of children. Subclasses supply the group count,
 * the rows per group, the child count of each row, header views and group views. The base class
 * derives the ExpandableTileAdapter totals from these.
 */
package com.renvivel.ycf.widgetpool.common;

import android.view.View;
import android.view.ViewGroup;

public abstract class GroupedAdapter extends ExpandableTileAdapter
{
    public abstract int getGroupSize();

    public abstract int getRowCount(int groupIndex);

    public abstract int getChildSize(int groupIndex, int rowIndex);

    public abstract View getRowHeaderView(int groupIndex, int rowIndex, View convertView, ViewGroup parent);

    @Override
    public int getGroupCount()
    {
        return getGroupSize();
    }

    @Override
    public final int getChildrenCount(int groupIndex)
    {
        // The total is the sum of getChildSize over every row, so rows of 5 and 2 give 7. The
        // method is final, so it always matches the per-row sizes that GridExpandableAdapter uses
        // to number children.
        int rowCount = getRowCount(groupIndex);
        int count = 0;
        for (int i = 0; i < rowCount; i++) {
            count += getChildSize(groupIndex, i);
        }
        return count;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        return createGroupView(groupPosition, isExpanded, convertView, parent);
    }

    public abstract View createGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent);
}
