/*
 * Lays out the children of each group as a grid inside list rows. Each sub-group, which the
 * delegate calls a row, appears as one header row followed by ceil(childSize / columns) grid rows.
 * Each grid row is a horizontal LinearLayout with one cell per column. isGroupRow, findGroupIndex
 * and findChildIndex map a flat row position back to a sub-group and a grid-row index by repeating
 * the same ceiling arithmetic that getRowCount uses. getView combines these results to find the
 * first child and the number of real cells, and fills the remaining columns with blank views.
 * Columns, spacing, bounds and children all come from the delegate.
 */
package com.renvivel.ycf.widgetpool.common;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.renvivel.ycf.R;

/**
 * A grid implementation of ExpandableListAdapter
 */
public class GridExpandableAdapter extends BaseGridAdapter
{
    /**
     * The constructor argument cast to GroupedAdapter; the cast throws ClassCastException for any
     * other ExpandableTileAdapter.
     */
    protected GroupedAdapter delegate;

    public GridExpandableAdapter(Context context, ExpandableTileAdapter delegate)
    {
        super(context, delegate);
        this.delegate = (GroupedAdapter) delegate;
    }

    /**
     * The view of each grid cell in the ListView
     */
    @Override
    public View getView(int groupIndex, int groupAdapterPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // The sub-group that contains this row. With 3 columns and sub-groups of 5 and 2 children,
        // rows 0 to 2 belong to sub-group 0 and rows 3 to 4 belong to sub-group 1.
        int outPosition = findGroupIndex(groupIndex, groupAdapterPosition);

        // getItemViewType gives header rows type 0, which keeps them apart from the grid-row
        // containers of type 1.
        if (isGroupRow(groupIndex, groupAdapterPosition)) { // Group Item View
            return delegate.getRowHeaderView(groupIndex, outPosition, convertView, parent);
        }

        // childIndex receives the flat row position rather than a child index; the object becomes
        // the container's tag.
        GroupPosition groupPosition = new GroupPosition(groupIndex, groupAdapterPosition);
        // Counts only grid rows across the whole group and skips headers. In the example above,
        // position 4 yields 2.
        int groupRowIndex = findChildIndex(groupIndex, groupAdapterPosition);

        int leftMargin = 0, rightMargin = 0, topMargin = 0, bottomMargin = 0;

        LinearLayout container;
        if (convertView != null)
            container = (LinearLayout) convertView;
        else
            container = new LinearLayout(parent.getContext());
        container.setTag(groupPosition);

        int hSpacing = delegate.getHorizontalSpacing(groupPosition.groupIndex);
        int vSpacing = delegate.getVerticalSpacing(groupPosition.groupIndex);
        int columnNum = delegate.getColumnCount(groupPosition.groupIndex);
        Rect childPadding = delegate.getChildBounds(groupPosition.groupIndex);
        if (childPadding != null) {
            leftMargin = childPadding.left;
            rightMargin = childPadding.right;
            topMargin = childPadding.top;
            bottomMargin = childPadding.bottom;
        }

        // Despite its name, subRowCount is the number of children in this sub-group. subRows is
        // its grid-row count by ceiling division, so 5 children in 3 columns give 2 rows.
        int subRowCount = delegate.getChildSize(groupPosition.groupIndex, outPosition);
        int subRows = 0;
        if (subRowCount > 0)
            subRows = (subRowCount + columnNum - 1) / columnNum;

        // find sub-group position
        int headIndex = 0;
        // The loop subtracts the grid rows of earlier sub-groups, leaving the row index within
        // this sub-group, and adds their children into headIndex. offset is then the flat child
        // index of this row's first cell. Example: groupRowIndex 2 minus the 2 rows of sub-group 0
        // gives 0, headIndex is 5, and offset is 5.
        int position = groupRowIndex;
        for (int i = 0; i < outPosition; i++) {
            int count = delegate.getChildSize(groupPosition.groupIndex, i);
            int size = 0;
            if (count > 0)
                size = (count + columnNum - 1) / columnNum;
            position -= size;
            headIndex += count;
        }
        int offset = headIndex + (position * columnNum);

        // Layout params and centering are set only on a new container; a recycled container keeps
        // its own.
        if (container.getLayoutParams() == null) {
            container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, AdapterView.ITEM_VIEW_TYPE_IGNORE));
            container.setGravity(Gravity.CENTER);
        }

        // Set margin for group item
        int topPadding = vSpacing / 2, bottomPadding = vSpacing / 2;
        // The first grid row of the whole group gets the top bound plus full spacing. Other rows
        // take half of vSpacing on each side, so adjacent rows add up to one vSpacing.
        if (groupRowIndex == 0)
            topPadding = (topMargin + vSpacing);
        // A row is the last of its sub-group when its cells reach the child count. For example,
        // row 1 with 3 columns covers up to 6, which is at least 5. That row gets the bottom bound
        // plus full spacing.
        if ((position + 1) * columnNum >= subRowCount)
            bottomPadding = (bottomMargin + vSpacing);
        container.setPadding(leftMargin + hSpacing / 2, topPadding, rightMargin + hSpacing / 2, bottomPadding);

        // Set background for group item
        container.setBackgroundColor(backgroundColor);

        // Drops surplus cells when a recycled container came from a group with more columns.
        while (container.getChildCount() > delegate.getColumnCount(groupPosition.groupIndex)) {
            container.removeViewAt(container.getChildCount() - 1);
        }

        // Marks the end of the real cells. A full row holds columnNum cells, and the last row
        // holds the remainder, or columnNum when the count divides evenly. For 2 children in 3
        // columns, endIndex is offset + 2.
        int endIndex = offset + ((position < (subRows - 1)) ? columnNum : (subRowCount % columnNum != 0 ? (subRowCount % columnNum) : columnNum));
        // Item View
        for (int index = offset, childIndex = 0; index < offset + columnNum; index++, childIndex++) {
            View cellView = container.getChildCount() > childIndex ? container.getChildAt(childIndex) : null;
            if (index < endIndex) {
                // The tag holds the child object for a real cell and null for a blank filler. Only
                // a previous real cell is handed to getChildView for reuse; a filler is removed
                // and null is passed instead.
                if (cellView == null || cellView.getTag(R.id.ExpandableEmptyChildViewTag) == null) {
                    if (cellView != null) {
                        ViewGroup cellParent = (ViewGroup) cellView.getParent();
                        cellParent.removeView(cellView);
                    }
                    cellView = null;
                }
                // The third argument is true only for the last child of the sub-group.
                cellView = delegate.getChildView(groupPosition.groupIndex, index, index == headIndex + subRowCount - 1, cellView, parent);
                cellView.setTag(R.id.ExpandableEmptyChildViewTag, delegate.getChild(groupPosition.groupIndex, index));
            } else {
                if (cellView != null && cellView.getTag(R.id.ExpandableEmptyChildViewTag) != null) {
                    ViewGroup cellParent = (ViewGroup) cellView.getParent();
                    cellParent.removeView(cellView);
                }
                // Fillers are always new plain Views with a null tag, so they are never offered to
                // getChildView.
                cellView = new View(parent.getContext());
                cellView.setTag(R.id.ExpandableEmptyChildViewTag, null);
            }

            // Set child item layout parameter
            if (!(cellView.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
                // Weight 1 with a MATCH_PARENT width gives each column an equal share of the row.
                // An existing height is kept, otherwise WRAP_CONTENT is used. Half-spacing margins
                // on both sides put neighbouring cells hSpacing apart.
                LinearLayout.LayoutParams childLayoutParam;
                if (cellView.getLayoutParams() == null) {
                    childLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                } else {
                    childLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellView.getLayoutParams().height, 1);
                }
                childLayoutParam.leftMargin = hSpacing / 2;
                childLayoutParam.rightMargin = hSpacing / 2;
                cellView.setLayoutParams(childLayoutParam);
            }

            // A cell is inserted at its column only while the container holds fewer than columnNum
            // children; the removals above open those slots. Otherwise the child in place is only
            // invalidated.
            if (container.getChildCount() < columnNum) {
                ViewGroup pView = (ViewGroup) cellView.getParent();
                if (pView != null) {
                    pView.removeView(cellView);
                }
                container.addView(cellView, childIndex);
            } else
                cellView.invalidate();

        }
        return container;
    }

    @Override
    public final int getGroupCount()
    {
        return delegate.getGroupCount();
    }

    @Override
    public final int getRowCount(int groupIndex)
    {
        // The flat row count is one header per sub-group plus that sub-group's grid rows, so sizes
        // 5 and 2 in 3 columns give 2 + 2 + 1 = 5. isGroupRow and the finders must use the same
        // ceiling rule for positions to line up.
        int count = 0;
        int expColumnNum = delegate.getColumnCount(groupIndex);
        int childRows = delegate.getRowCount(groupIndex);
        for (int i = 0; i < childRows; i++) {
            int childSize = delegate.getChildSize(groupIndex, i);
            int groupRow = 0;
            if (childSize > 0) {
                groupRow = (childSize + expColumnNum - 1) / expColumnNum;
            }

            count += groupRow; // Row of subgroup count
        }
        count += childRows; // Row of group count
        return count;
    }

    @Override
    public final int getViewTypeCount()
    {
        // Two view types, 0 for headers and 1 for grid rows, so recycled views are matched by
        // kind; getView casts a grid row's convertView to LinearLayout.
        return 2;
    }

    @Override
    public final int getItemViewType(int groupIndex, int groupAdapterPosition)
    {
        return isGroupRow(groupIndex, groupAdapterPosition) ? 0 : 1;
    }

    private boolean isGroupRow(int groupIndex, int position)
    {
        // Header positions are 0, then 0 plus 1 plus the rows of sub-group 0, and so on. With
        // sizes 5 and 2 in 3 columns, headers sit at 0 and 3. Positions past the last header are
        // not checked and count as grid rows.
        int groupRows = delegate.getRowCount(groupIndex);
        boolean isGroupRow = false;
        int idx = 0;

        for (int i = 0; i < groupRows; i++) {
            if (idx - position == 0) {
                isGroupRow = true;
                break;
            }

            int childSize = delegate.getChildSize(groupIndex, i);
            int row = 0;
            if (childSize > 0)
                row = (childSize + delegate.getColumnCount(groupIndex) - 1) / delegate.getColumnCount(groupIndex);

            int rows = 1 + row;
            idx += rows;
        }

        return isGroupRow;
    }

    /**
     * Get group index by position of group and child
     *
     * @param position index of group and child
     * @return index of group
     */
    private int findGroupIndex(int groupIndex, int position)
    {
        // Each sub-group spans one header plus its grid rows, and the first span whose end exceeds
        // position wins. A position beyond every span falls back to 0.
        int groupRows = delegate.getRowCount(groupIndex);
        int retIndex = 0;
        int rowCount = 0;

        for (int i = 0; i < groupRows; i++) {
            int childSize = delegate.getChildSize(groupIndex, i);
            int groupRow = 0;
            if (childSize > 0)
                groupRow = ((childSize + delegate.getColumnCount(groupIndex) - 1) / delegate.getColumnCount(groupIndex));
            int rows = rowCount + 1 + groupRow;

            if (position < rows) {
                retIndex = i;
                break;
            } else
                rowCount = rows;
        }

        return retIndex;
    }

    /**
     * Get child index by position of group and child
     *
     * @param position index of group and child
     * @return index of child
     */
    private int findChildIndex(int groupIndex, int position)
    {
        // retIndex starts as position. While it still exceeds the grid rows counted so far, it is
        // reset to position minus the headers seen (i + 1); outputIndex accumulates grid rows
        // only. Trace for sizes 5 and 2 with position 4: i = 0 gives 3 and i = 1 gives 2.
        int outputIndex = 0;
        int groupRows = delegate.getRowCount(groupIndex);
        int rowCount = 0;
        int retIndex = position;

        for (int i = 0; i < groupRows; i++) {
            int childSize = delegate.getChildSize(groupIndex, i);
            int groupRow = 0;
            if (childSize > 0)
                groupRow = ((childSize + delegate.getColumnCount(groupIndex) - 1) / delegate.getColumnCount(groupIndex));

            if (retIndex > outputIndex) {
                retIndex = position - (i + 1);
            }

            outputIndex = rowCount + groupRow;
            rowCount = outputIndex;
        }
        return retIndex;
    }

    /**
     * Tag on each grid-row container that pairs the group index with the row position.
     */
    public class GroupPosition
    {
        public int groupIndex;
        public int childIndex;

        public GroupPosition(int groupIndex, int childIndex)
        {
            this.groupIndex = groupIndex;
            this.childIndex = childIndex;
        }
    }
}
