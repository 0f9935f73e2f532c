/*
 * A RecyclerView adapter base in which each view type is an index into a list of holder factories,
 * and each type can carry its own click callback. onCreateViewHolder picks the factory by view
 * type, and onBindViewHolder passes every bind to onBindItem, whose base version attaches that
 * type's callback to the row. Subclasses must return view types that are valid indexes into the
 * factory list. An override of onBindItem keeps the click wiring only if it calls the base
 * version.
 */
package com.torletro.beautycircle.controller.adapter.cloudalbumdetailadapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A recycler adapter whose view types index a list of holder factories.
 */
public abstract class MultiTypeAdapter<VH extends MultiTypeAdapter.BaseViewHolder> extends RecyclerView.Adapter<VH> {
    public interface ViewHolderFactory<VH> {
        VH createViewHolder(LayoutInflater inflater, ViewGroup parent);
    }

    public static class BaseViewHolder extends DetailViewHolders.BaseViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final List<ViewHolderFactory<? extends VH>> factories;
    /**
     * Keyed by view type; a type with no entry reads back as null, so its rows get no listener.
     */
    private final SparseArray<DetailViewHolders.ClickCallback> clickCallbacks = new SparseArray<>();

    protected MultiTypeAdapter(List<? extends ViewHolderFactory<? extends VH>> factories) {
        // The list is copied, so later changes to the caller's list do not add or remove view
        // types.
        this.factories = new ArrayList<>(factories);
    }

    /** Clicks on rows of the view type go to the callback. */
    public void setClickCallback(int viewType, DetailViewHolders.ClickCallback callback) {
        clickCallbacks.put(viewType, callback);
        // Every row is rebound, so rows already on screen pick up the new callback as well.
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is used as a list index, so with three factories a type of 3 throws
        // IndexOutOfBoundsException.
        return factories.get(viewType).createViewHolder(LayoutInflater.from(parent.getContext()), parent);
    }

    @Override
    public final void onBindViewHolder(VH holder, int position) {
        onBindItem(holder, position);
    }

    /** Binds a row; the base sets the click callback of the row's type. */
    public void onBindItem(final VH holder, int position) {
        final DetailViewHolders.ClickCallback callback = clickCallbacks.get(getItemViewType(position));
        // A null listener clears one left on a recycled holder by a type that had a callback.
        holder.itemView.setOnClickListener(callback == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback's true or false result is not used here.
                callback.onClick(holder);
            }
        });
    }
}
