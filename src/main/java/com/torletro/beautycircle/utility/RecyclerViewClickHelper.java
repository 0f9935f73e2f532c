package com.torletro.beautycircle.utility;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 *
 * A simple utility library for RecyclerView click and long click event.
 */
public class RecyclerViewClickHelper {

    /**
     * Interface definition for a callback to be invoked when a item in this RecyclerView has been clicked.
     */
    public interface OnItemClickListener {

        /**
         * Callback method to be invoked when an item in this RecyclerView has been clicked.
         */
        void onItemClick(RecyclerView recyclerView, int position, View v);
    }

    /**
     * Interface definition for a callback to be invoked when an item in this RecyclerView has been clicked and held.
     */
    public interface OnItemLongClickListener {

        /**
         * Callback method to be invoked when an item in this RecyclerView view has been clicked and held.
         */
        boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
    }

    /**
     * Click listeners go only on child views attached after the matching item listener is set.
     * A listener set later reaches only views attached after that.
     */
    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                // When this value is negative, the click is dropped and the callback is not
                // called.
                if (holder.getAdapterPosition() >= 0) {
                    itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v);
                }
            }
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                if (holder.getAdapterPosition() >= 0) {
                    return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
                }
            }
            // Returning false leaves the long click unconsumed when there is no listener or the
            // value is negative.
            return false;
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            if (itemClickListener != null) {
                view.setOnClickListener(clickListener);
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(longClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View v) {
        }
    };

    public RecyclerViewClickHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    /**
     * Returns this so that calls can be chained.
     */
    public RecyclerViewClickHelper setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
        return this;
    }
}
