/*
 * Base RecyclerView adapter that builds holders from a list of creators indexed by view type and
 * keeps an ordered set of selected positions. Each holder gets the click and long-click actions
 * registered for its type. A tap reaches ClickHandler, possibly wrapped by the context's throttle,
 * and then performClick or performLongClick, which run the holder's ItemAction; an action returns
 * true when it handled the event. Binding marks only the first selected position as activated, and
 * each real selection change redraws the whole list. Registered actions are copied into a holder
 * when it is created, so later registrations reach only new holders.
 */
package com.renvivel.ycf.widgetpool.recyclerview;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.ClickThrottle;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class SelectableAdapter<VH extends SelectableAdapter.SelectableViewHolder> extends RecyclerView.Adapter {
    public interface ViewHolderCreator<VH> {
        VH createView(final LayoutInflater layoutInflater, final ViewGroup parent);
    }

    /**
     * perform returns true when it handled the event, and dispatchAction stops at the first action
     * that does. NO_OP returns false and is recognised by identity in isNoOp, so it marks "nothing
     * registered".
     */
    public interface ItemAction {
        boolean perform(SelectableViewHolder vh);

        //@formatter:off
        ItemAction NO_OP = new ItemAction() {
            @Override
            public boolean perform(SelectableViewHolder vh) {
                return false;
            }
        };
        //@formatter:on
    }

    public static class SelectableViewHolder extends RecyclerView.ViewHolder {

        private ItemAction clickAction = ItemAction.NO_OP;
        private ItemAction longClickAction = ItemAction.NO_OP;

        private final ClickHandler clickHandler = new ClickHandler();

        public SelectableViewHolder(View itemView) {
            this(itemView, true);
        }

        /**
         * attachListeners runs inside this constructor, so an override of isClickEnabled is
         * consulted before any subclass field is initialized. With attachListeners false, no click
         * or long-click listener is set here.
         */
        public SelectableViewHolder(View itemView, boolean attachListeners) {
            super(itemView);
            if(attachListeners) {
                attachListeners(0);
            }
        }

        private void attachListeners(int viewId) {
            final View v;
            // A viewId of 0 or less means itemView itself; the only call passes 0.
            if(viewId <= 0) {
                v = itemView;
            } else {
                v = findView(viewId);
            }
            v.setOnClickListener(wrapClickListener(clickHandler));
            v.setOnLongClickListener(wrapLongClickListener(clickHandler));
        }

        protected boolean isClickEnabled() {
            return true;
        }

        /**
         * Returns null, which leaves the listener unwrapped, when isClickEnabled() is false or the
         * context does not implement ClickThrottle.ThrottleOwner.
         */
        private ClickThrottle getClickHelper() {
            if(!isClickEnabled()) {
                return null;
            }

            final Context context = itemView.getContext();
            return context instanceof ClickThrottle.ThrottleOwner ? ((ClickThrottle.ThrottleOwner) context).getThrottle() : null;
        }

        protected final View.OnClickListener wrapClickListener(View.OnClickListener delegate) {
            final ClickThrottle helper = getClickHelper();
            return helper != null ? helper.throttle(delegate) : delegate;
        }

        protected final View.OnLongClickListener wrapLongClickListener(View.OnLongClickListener delegate) {
            final ClickThrottle helper = getClickHelper();
            return helper != null ? helper.throttleLongClick(delegate) : delegate;
        }

        // a helper method to find view by id.
        protected final <V extends View> V findView(int id) {
            return itemView.findViewById(id);
        }

        private class ClickHandler implements View.OnClickListener, View.OnLongClickListener {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while getAdapterPosition() is negative.
                if(getAdapterPosition() >= 0) {
                    performClick();
                }
            }

            @Override
            public boolean onLongClick(View view) {
                // Returns false without running anything while the position is negative, so the
                // long click is reported as not consumed.
                return getAdapterPosition() >= 0 && performLongClick();
            }
        }

        /**
         * A null action is stored as NO_OP, so performClick calls perform without a null check.
         */
        public final void setClickAction(ItemAction clickAction) {
            this.clickAction = orNoOp(clickAction);
        }

        public final void setLongClickAction(ItemAction longClickAction) {
            this.longClickAction = orNoOp(longClickAction);
        }

        protected boolean performClick() {
            return clickAction.perform(this);
        }

        protected boolean performLongClick() {
            return longClickAction.perform(this);
        }
    }

    private final Activity activity;
    private final List<? extends ViewHolderCreator<VH>> viewHolderCreators;

    public SelectableAdapter(Activity activity, List<? extends ViewHolderCreator<VH>> viewHolderCreators) {
        this.activity = ObjectUtils.requireNonNullWithMessage(activity, "activity == null");
        this.viewHolderCreators = ObjectUtils.requireNonNullWithMessage(viewHolderCreators, "viewHolderCreators == null");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Unchecked cast; onCreateViewHolder only creates VH holders.
        bindViewHolder((VH) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public VH newViewHolder(ViewGroup parent, int viewType) {
        // viewType is used as an index into viewHolderCreators, so every type the adapter reports
        // must be below the list size; RecyclerView.Adapter's default type is 0. Missing
        // registrations come back as null, and the holder setters turn them into NO_OP.
        final VH holder = viewHolderCreators.get(viewType).createView(LayoutInflater.from(parent.getContext()), parent);
        holder.setClickAction(getClickAction(viewType));
        holder.setLongClickAction(getLongClickAction(viewType));
        return holder;
    }

    public void bindViewHolder(VH vh, int position) {
        // getSelectedPosition() returns only the first selected position, so with several selected
        // only that one is drawn activated.
        vh.itemView.setActivated(position == getSelectedPosition());
    }

    public final Activity getActivity() {
        return activity;
    }

    public final void setClickAction(int viewType, ItemAction action) {
        // Registering null or NO_OP removes the entry instead of storing it, so getClickAction
        // returns null for that type.
        if(isNoOp(action)) {
            clickActions.remove(viewType);
        } else {
            clickActions.put(viewType, action);
        }
    }

    public final void setClickActionForAll(ItemAction action) {
        // Covers view types 0 to viewHolderCreators.size() - 1, the only indexes newViewHolder
        // accepts.
        for(int i = 0, len = viewHolderCreators.size(); i < len; ++i) {
            setClickAction(i, action);
        }
    }

    protected final ItemAction getClickAction(int viewType) {
        return clickActions.get(viewType);
    }

    public final void setLongClickAction(int viewType, ItemAction action) {
        if(isNoOp(action)) {
            longClickActions.remove(viewType);
        } else {
            longClickActions.put(viewType, action);
        }
    }

    public final void setLongClickActionForAll(ItemAction action) {
        for(int i = 0, len = viewHolderCreators.size(); i < len; ++i) {
            setLongClickAction(i, action);
        }
    }

    protected final ItemAction getLongClickAction(int viewType) {
        return longClickActions.get(viewType);
    }

    /**
     * Skips null and NO_OP entries and returns true at the first action whose perform returns
     * true; later actions do not run. Example: with (NO_OP, a, b), where a returns false and b
     * returns true, it runs a, then b, and returns true.
     */
    public static boolean dispatchAction(SelectableViewHolder vh, Iterable<ItemAction> actions) {
        for(ItemAction action : actions) {
            if(isNoOp(action)) {
                continue;
            }
            if(action.perform(vh)) {
                return true;
            }
        }
        return false;
    }

    public static boolean dispatchAction(SelectableViewHolder vh, ItemAction... actions) {
        return dispatchAction(vh, Arrays.asList(actions));
    }

    public static ItemAction orNoOp(ItemAction action) {
        return action == null ? ItemAction.NO_OP : action;
    }

    /**
     * Identity check: an ItemAction that does nothing but is not the NO_OP instance still counts
     * as a real action.
     */
    public static boolean isNoOp(ItemAction action) {
        return action == null || action == ItemAction.NO_OP;
    }

    /**
     * Keeps the iteration order of the collection last passed in, so getSelectedPosition returns
     * its first element.
     */
    private final LinkedHashSet<Integer> selectedPositions = new LinkedHashSet<Integer>();
    private final SparseArray<ItemAction> clickActions = new SparseArray<ItemAction>();
    private final SparseArray<ItemAction> longClickActions = new SparseArray<ItemAction>();

    public final int getSelectedPosition() {
        return selectedPositions.isEmpty() ? RecyclerView.NO_POSITION : selectedPositions.iterator().next();
    }

    public final boolean selectPosition(int position) {
        return position == RecyclerView.NO_POSITION ? clearSelection() : setSelectedPositions(Collections.singleton(position));
    }

    public final boolean setSelectedPositions(Collection<Integer> newSelectedPositions) {
        // equals is called on the argument. A Set argument compares by contents, so
        // selectPosition(3) while {3} is selected returns false and skips the redraw. A standard
        // List argument never equals this set, so it always counts as a change.
        if(newSelectedPositions.equals(selectedPositions)) {
            return false;
        }
        selectedPositions.clear();
        selectedPositions.addAll(newSelectedPositions);
        // Returns true and calls notifyDataSetChanged() only on an actual change.
        notifyDataSetChanged();
        return true;
    }

    public final boolean clearSelection() {
        // Returns false and skips notifyDataSetChanged() when nothing was selected.
        if(selectedPositions.isEmpty()) {
            return false;
        }
        selectedPositions.clear();
        notifyDataSetChanged();
        return true;
    }
}
