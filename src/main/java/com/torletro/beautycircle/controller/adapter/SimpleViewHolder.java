/*
 * A RecyclerView holder that only wraps the given item view, for rows with no child views to
 * cache.
 */
package com.torletro.beautycircle.controller.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SimpleViewHolder extends RecyclerView.ViewHolder {
    public SimpleViewHolder(View itemView) {
        super(itemView);
    }
}
