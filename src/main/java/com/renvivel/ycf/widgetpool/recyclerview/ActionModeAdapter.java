/*
 * Adds a two-state edit mode on top of ListRecyclerViewAdapter and rewires each holder's click,
 * long-click and selection-view actions whenever the mode flips. Outside edit mode, a long click
 * turns the mode on and runs the edit action. Inside it, a click turns the mode off and runs the
 * normal action, and the selection view runs the selected action for items whose isSelectable() is
 * true. The three actions come in through the package-private setters. setEditMode's
 * notifyDataSetChanged() makes every visible holder pick up the new wiring through bindItem.
 */
package com.renvivel.ycf.widgetpool.recyclerview;

import android.app.Activity;
import android.view.View;

import java.util.List;

public class ActionModeAdapter<ITEM extends ActionModeAdapter.ActionModeItem, VH extends ActionModeAdapter.ActionModeViewHolder>
        extends ListRecyclerViewAdapter<ITEM, VH> {

    /**
     * Read through isSelectable(), so here "selectable" and "in edit mode" are the same flag.
     */
    private boolean editMode;

    /**
     * Click action in edit mode. Leaving the mode first means the rebind is already requested
     * before normalAction runs. Returning true stops performClick before it reaches the parent's
     * click action.
     */
    private final SelectableAdapter.ItemAction normalItemAction = new SelectableAdapter.ItemAction() {
        @Override
        public boolean perform(SelectableAdapter.SelectableViewHolder vh) {
            setEditMode(false);
            normalAction.perform(vh);
            return true;
        }
    };

    /**
     * Long-click action outside edit mode. It returns true, so performLongClick stops here and
     * never reaches clickAction or the parent's long-click action.
     */
    private final ItemAction editItemAction = new ItemAction() {
        @Override
        public boolean perform(SelectableViewHolder vh) {
            setEditMode(true);
            editAction.perform(vh);
            return true;
        }
    };

    /**
     * These three start as NO_OP and stay non-null, because their setters pass through orNoOp.
     */
    private ItemAction editAction = ItemAction.NO_OP;
    private ItemAction normalAction = ItemAction.NO_OP;
    private ItemAction selectedAction = ItemAction.NO_OP;

    public ActionModeAdapter(Activity activity,
                             List<? extends SelectableAdapter.ViewHolderCreator<VH>> viewHolderCreators) {
        super(activity, viewHolderCreators);
    }

    @Override
    public void bindViewHolder(VH vh, int position) {
        super.bindViewHolder(vh, position);
        // Every bind overwrites all three holder actions, so a recycled holder never keeps the
        // wiring of the mode it was last bound in.
        bindItem(getItem(position), vh);
    }

    private void bindItem(ActionModeItem item, ActionModeViewHolder vh) {
        if(isSelectable()) {
            vh.longClickAction = ItemAction.NO_OP;
            vh.clickAction = normalItemAction;
            // An item whose isSelectable() is false gets NO_OP, which makes its selection view
            // INVISIBLE.
            vh.setSelectionAction(item.isSelectable() ? selectedAction : ItemAction.NO_OP);
        } else {
            vh.longClickAction = editItemAction;
            vh.clickAction = ItemAction.NO_OP;
            vh.setSelectionAction(ItemAction.NO_OP);
        }
    }

    final void setEditAction(ItemAction action) {
        editAction = orNoOp(action);
    }

    final void setNormalAction(SelectableAdapter.ItemAction itemAction) {
        normalAction = orNoOp(itemAction);
    }

    final void setSelectedAction(SelectableAdapter.ItemAction itemAction) {
        selectedAction = orNoOp(itemAction);
    }

    final boolean isSelectable() {
        return editMode;
    }

    final void enterEditMode() {
        setEditMode(true);
    }

    final void exitEditMode() {
        setEditMode(false);
    }

    private void setEditMode(boolean editMode) {
        // notifyDataSetChanged() is called only when the flag actually changes.
        if(this.editMode != editMode) {
            this.editMode = editMode;
            notifyDataSetChanged();
        }
    }

    public static abstract class ActionModeItem implements ListRecyclerViewAdapter.Item {
        public abstract boolean isSelectable();
    }

    public static class ActionModeViewHolder extends SelectableAdapter.SelectableViewHolder {

        private SelectableAdapter.ItemAction longClickAction = ItemAction.NO_OP;
        private SelectableAdapter.ItemAction clickAction = ItemAction.NO_OP;

        private final View actionView;

        private ItemAction selectionAction = ItemAction.NO_OP;

        /**
         * There is no selection view with this constructor, so setSelectionAction only stores the
         * action.
         */
        public ActionModeViewHolder(View itemView) {
            super(itemView);
            actionView = null;
        }

        /**
         * selectionViewId must name a view inside itemView. Its clicks go through the same
         * throttle wrapping as item clicks and run whatever selectionAction holds at click time.
         */
        public ActionModeViewHolder(View itemView, int selectionViewId) {
            super(itemView);
            actionView = findView(selectionViewId);
            actionView.setOnClickListener(wrapClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectionAction.perform(ActionModeViewHolder.this);
                }
            }));
        }

        final void setSelectionAction(SelectableAdapter.ItemAction selectionAction) {
            this.selectionAction = orNoOp(selectionAction);
            if(actionView != null) {
                actionView.setVisibility(isNoOp(this.selectionAction) ? View.INVISIBLE : View.VISIBLE);

            }
        }

        @Override
        protected boolean performClick() {
            return dispatchAction(this, clickAction) || super.performClick();
        }

        @Override
        protected boolean performLongClick() {
            // Tries the long-click action, then the click action, skipping NO_OP ones. It falls
            // back to the long-click action set by SelectableAdapter only if neither returns true.
            return dispatchAction(this, longClickAction, clickAction) || super.performLongClick();
        }
    }
}
