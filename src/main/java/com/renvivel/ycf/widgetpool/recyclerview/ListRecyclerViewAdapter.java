/*
 * Backs a SelectableAdapter with a list of items: the item count and getItem read straight from
 * the list, and each replacement or removal triggers a full notifyDataSetChanged().
 */
package com.renvivel.ycf.widgetpool.recyclerview;

import android.app.Activity;

import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;

public class ListRecyclerViewAdapter<ITEM extends ListRecyclerViewAdapter.Item, VH extends SelectableAdapter.SelectableViewHolder>
        extends SelectableAdapter<VH> {

    public interface Item {
    }

    protected List<? extends ITEM> items;

    public ListRecyclerViewAdapter(Activity activity, List<? extends SelectableAdapter.ViewHolderCreator<VH>> vhCreators) {
        this(activity, vhCreators, Collections.<ITEM>emptyList());
    }

    public ListRecyclerViewAdapter(Activity activity, List<? extends SelectableAdapter.ViewHolderCreator<VH>> vhCreators, List<? extends ITEM> items) {
        super(activity, vhCreators);
        this.items = items;
    }

    /**
     * The new list is held by reference, not copied. Replacing a non-empty list only logs a
     * warning and still proceeds.
     */
    public final void setItems(List<? extends ITEM> items) {
        if(!this.items.isEmpty()) {
            Log.d("ListRecyclerViewAdapter", "" +
                    "CAUTION: Reusing Adapter instances is considered a bad practice because it is error prone.\n" +
                    "Supporting of this usage is subject to be removed in near future.");
        }
        this.items = items;
        notifyDataSetChanged();
    }

    public final ITEM getItem(int position) {
        return items.get(position);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Needs a selection: with none, getSelectedPosition() returns NO_POSITION and getItem passes
     * it straight to List.get.
     */
    public final ITEM getSelectedItem() {
        return getItem(getSelectedPosition());
    }

    /**
     * Edits the held list in place, so that list must support remove(int). The whole list is then
     * rebound.
     */
    public void removeItem(int position) {
        items.remove(position);
        notifyDataSetChanged();
    }
}
