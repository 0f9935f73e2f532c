/*
 * Adapts an ExpandableTileAdapter to an expandable list in which each child is one row of tiles.
 * Groups, group views, tile data and the selection all come straight from the tile adapter.
 * Subclasses supply the row count and the row view through getRowCount and getView. getChildView
 * forwards the row index as the child position, so child positions count rows there while getChild
 * counts tiles.
 */
package com.renvivel.ycf.widgetpool.common;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

/**
 * Expandable list adapter whose children are the rows of a tile grid; the tiles come from an
 * ExpandableTileAdapter, which also holds the selected tile and the selection (delete) mode.
 */
public abstract class BaseGridAdapter extends BaseExpandableListAdapter
{
    /** A tile: its group and its index among the group's tiles. */
    public static class CollagePosition
    {
        public int groupPosition;
        public int childPosition;

        public CollagePosition(int groupPosition, int childPosition)
        {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }
    }

    public interface ItemClickListener
    {
        void onItemClick(View view, int groupPosition, int childPosition);
    }

    public interface ItemLongClickListener
    {
        void onItemLongClick(View view, int groupPosition, int childPosition);
    }

    public interface ChildClickListener
    {
        void onChildClick(View view, int groupPosition, int childPosition);
    }

    protected final Context context;
    protected final ExpandableTileAdapter tileAdapter;
    /**
     * Background colour for subclasses' rows; transparent until a subclass changes it.
     */
    protected int backgroundColor = Color.TRANSPARENT;

    public BaseGridAdapter(Context context, ExpandableTileAdapter tileAdapter)
    {
        this.context = context;
        this.tileAdapter = tileAdapter;
    }

    /** The view of one row of the group. */
    public abstract View getView(int groupIndex, int groupAdapterPosition, boolean isExpanded, View convertView, ViewGroup parent);

    /** The number of rows of the group. */
    public abstract int getRowCount(int groupIndex);

    /**
     * A subclass that returns more than one type must keep getItemViewType between 0 and this
     * count minus one, as the list's view recycling requires.
     */
    public int getViewTypeCount()
    {
        return 1;
    }

    public int getItemViewType(int groupIndex, int groupAdapterPosition)
    {
        return 0;
    }

    @Override
    public int getGroupCount()
    {
        return tileAdapter.getGroupCount();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Counts rows, not tiles, so the list creates one child view per row.
        return getRowCount(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        return tileAdapter.getGroup(groupPosition);
    }

    /** The tile data at the tile position (not the row). */
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        return tileAdapter.getChild(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        // Ids are the positions themselves and hasStableIds is false, so the list does not rely on
        // ids surviving data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        return tileAdapter.getGroupView(groupPosition, isExpanded, convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // The third argument is always true because a child view is only requested for an expanded
        // group.
        return getView(groupPosition, childPosition, true, convertView, parent);
    }

    @Override
    public int getChildTypeCount()
    {
        // Child view types pass through to getViewTypeCount and getItemViewType, so a subclass
        // overrides just that pair.
        return getViewTypeCount();
    }

    @Override
    public int getChildType(int groupPosition, int childPosition)
    {
        return getItemViewType(groupPosition, childPosition);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // Rows are never selectable as list items, so the list does not select a whole row.
        return false;
    }

    public CollagePosition getSelection()
    {
        return tileAdapter.getSelection();
    }

    public void setSelection(CollagePosition selection)
    {
        tileAdapter.setSelection(selection);
    }

    /**
     * Returns the same value as getSelection.
     */
    public CollagePosition getSelectedPosition()
    {
        return getSelection();
    }

    public void setSelectedPosition(CollagePosition selection)
    {
        setSelection(selection);
    }

    public boolean isSelectionMode()
    {
        return tileAdapter.isExpandable();
    }

    public void setSelectionMode(boolean selectionMode)
    {
        tileAdapter.setDimmed(selectionMode);
    }
}
