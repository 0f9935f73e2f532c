/*
 * Keeps the rows of a multi-type list in its own copy and reports their count, while the view
 * holder factories passed in go to MultiTypeAdapter.
 */
package com.torletro.beautycircle.controller.adapter.cloudalbumdetailadapter;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * A multi-type adapter over a list of rows.
 */
public abstract class BaseDetailAdapter<R extends BaseDetailAdapter.RowItem, VH extends MultiTypeAdapter.BaseViewHolder>
        extends MultiTypeAdapter<VH> {
    /** A row of the list. */
    public interface RowItem {
    }

    protected final Activity activity;
    private final List<R> items = new ArrayList<>();

    protected BaseDetailAdapter(Activity activity, List<? extends ViewHolderFactory<? extends VH>> factories) {
        super(factories);
        this.activity = activity;
    }

    /**
     * Replaces all rows with a copy of the given list, and null empties it; later changes to the
     * caller's list are not seen until the next call.
     */
    public void setItems(List<R> rows) {
        items.clear();
        if (rows != null) {
            items.addAll(rows);
        }
        notifyDataSetChanged();
    }

    /**
     * Throws for a position outside the rows, since getItemCount counts rows only.
     */
    public R getItem(int position) {
        return items.get(position);
    }

    public R getRow(int position) {
        return getItem(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
