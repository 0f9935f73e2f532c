package com.torletro.beautycircle.controller.adapter.cloudalbumdetailadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The holder base of the cloud album detail rows, and the click callback a screen sets per row type.
 */
public final class DetailViewHolders {
    private DetailViewHolders() {
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public final View findViewById(int id) {
            return itemView.findViewById(id);
        }
    }

    /** Gets the clicks on the rows of one type; true when the click was handled. */
    public abstract static class ClickCallback {
        public abstract boolean onClick(BaseViewHolder holder);
    }
}
