/*
 * Base class for the sideways grid that keeps the click listeners and the checked positions,
 * leaving the adapter and the first visible position to subclasses. performItemClick updates the
 * checked set by choice mode before it calls the listener. setItemChecked and clearChoices push
 * the new state onto the current children through refreshCheckedStates and applyCheckedState. Mode
 * 0 ignores checking, mode 1 clears the others whenever an item is checked, and any other value
 * lets each item toggle on its own.
 */
package com.renvivel.ycf.widgetpool.clhorizontalgridview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Checkable;

/**
 * Base of the horizontal grid: holds the adapter, the item click listeners and the checked items.
 */
public abstract class AdapterView<T extends Adapter> extends ViewGroup {

    /**
     * Returned when no item lies under a given point.
     */
    public static final int INVALID_POSITION = -1;

    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

    /** Same listener under the name most panels use. */
    public interface ItemClickListener extends OnItemClickListener {
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id);
    }

    /** Same listener under the name most panels use. */
    public interface ItemLongClickListener extends OnItemLongClickListener {
    }

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    /**
     * 0 means no checking, 1 means single choice, and any other value means multiple choice; the
     * default is 0.
     */
    private int choiceMode;
    /**
     * Maps a position to its checked flag. Unchecking stores false instead of removing the key,
     * and get returns false for positions never stored.
     */
    private final SparseBooleanArray checkedItems = new SparseBooleanArray();

    public AdapterView(Context context) {
        super(context);
    }

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public abstract int getFirstVisiblePosition();

    /**
     * Assumes the children are contiguous from the first visible position; for example, first 0
     * with 5 children gives 4, and with no children the result is first minus 1.
     */
    public int getLastVisiblePosition() {
        return getFirstVisiblePosition() + getChildCount() - 1;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    /**
     * In single mode a click always checks the item, and in multiple mode it flips it. Checking
     * happens before the listener runs, so the listener sees the new state. The method returns
     * true only when a listener is set.
     */
    public boolean performItemClick(View view, int position, long id) {
        if (choiceMode != 0) {
            setItemChecked(position, choiceMode == 1 || !isItemChecked(position));
        }
        if (onItemClickListener == null) {
            return false;
        }
        onItemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    public boolean performItemLongClick(View view, int position, long id) {
        // Returns false when no listener is set and otherwise returns the listener's answer.
        return onItemLongClickListener != null && onItemLongClickListener.onItemLongClick(this, view, position, id);
    }

    public void setChoiceMode(int mode) {
        // Only mode 0 clears the checked set. Switching from multiple mode to mode 1 keeps every
        // checked item until the next check.
        choiceMode = mode;
        if (mode == 0) {
            clearChoices();
        }
    }

    public void setItemChecked(int position, boolean checked) {
        if (choiceMode == 0) {
            return;
        }
        // Clearing before the put keeps single mode to one checked item; unchecking in single mode
        // leaves the other entries alone.
        if (choiceMode == 1 && checked) {
            checkedItems.clear();
        }
        checkedItems.put(position, checked);
        refreshCheckedStates();
    }

    public boolean isItemChecked(int position) {
        return checkedItems.get(position);
    }

    public void clearChoices() {
        checkedItems.clear();
        refreshCheckedStates();
    }

    /**
     * Reaches only the current children, mapping child i to position first + i; flags for other
     * positions stay in checkedItems until a child for them is given its state.
     */
    protected void refreshCheckedStates() {
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            applyCheckedState(getChildAt(i), first + i);
        }
    }

    protected void applyCheckedState(View child, int position) {
        boolean checked = isItemChecked(position);
        if (child instanceof Checkable) {
            ((Checkable) child).setChecked(checked);
        }
        // Activated is set on every child, so a view that does not implement Checkable can still
        // show the state through an activated-state drawable.
        child.setActivated(checked);
    }
}
