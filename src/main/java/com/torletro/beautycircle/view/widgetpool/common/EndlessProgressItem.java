/*
 * Provides a footer row for a FlexibleAdapter list that shows a spinner or a message depending on
 * an endless-loading status. Callers set the status, and bindViewHolder turns it into the
 * visibility of the progress bar and the text. The one-shot statuses NO_MORE_LOAD, ON_CANCEL and
 * ON_ERROR revert to MORE_TO_LOAD after being drawn once, so the next bind shows the spinner
 * again.
 */
package com.torletro.beautycircle.view.widgetpool.common;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torletro.beautycircle.R;

import eu.davidea.flexibleadapter.Payload;

import java.util.List;

public class EndlessProgressItem extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<EndlessProgressItem.EndlessViewHolder> {

    /**
     * Holds the spinner and message views of the waiting panel layout.
     */
    static class EndlessViewHolder extends eu.davidea.viewholders.FlexibleViewHolder {

        ProgressBar progressBar;
        TextView textView;

        EndlessViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
            super(view, adapter);
            progressBar = view.findViewById(R.id.waiting_cursor);
            textView = view.findViewById(R.id.waiting_text);
        }

        /**
         * The scroll animation is just an alpha animator on the row, starting from 0.
         */
        @Override
        public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
            eu.davidea.flexibleadapter.helpers.AnimatorHelper.alphaAnimator(animators, itemView, 0f);
        }
    }

    /**
     * Per-item status, read and partly reset by bindViewHolder.
     */
    private EndlessStatus status = EndlessStatus.MORE_TO_LOAD;

    public enum EndlessStatus {
        /**
         * Default status, the list has more items to load.
         */
        MORE_TO_LOAD,
        /**
         * Endless mode disabled.
         */
        DISABLE_ENDLESS,
        /**
         * The list has no more items to load.
         */
        NO_MORE_LOAD,
        /**
         * The loading was cancelled during the loading progress.
         */
        ON_CANCEL,
        /**
         * Error on initialize or on continue to load more items.
         */
        ON_ERROR;
    }

    public void setStatus(EndlessStatus status) {
        this.status = status;
    }

    /**
     * With identity equality, two footer instances never compare equal, even with the same status.
     */
    @Override
    public boolean equals(Object o) {
        // Ensure the EndlessLoadingItem is always unique!
        return o == this;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.bc_view_waiting_panel;
    }

    @Override
    public EndlessViewHolder createViewHolder(View view, eu.davidea.flexibleadapter.FlexibleAdapter adapter) {
        return new EndlessViewHolder(view, adapter);
    }

    /**
     * Starts with the text shown and the spinner hidden, then lets adapter state override the
     * status before the switch. For example, status ON_ERROR draws the network-off text and resets
     * to MORE_TO_LOAD, so the next bind shows the spinner.
     */
    @Override
    public void bindViewHolder(eu.davidea.flexibleadapter.FlexibleAdapter adapter, EndlessViewHolder holder, int position, List payloads) {
        Context context = holder.itemView.getContext();
        holder.progressBar.setVisibility(View.GONE);
        holder.textView.setVisibility(View.VISIBLE);
        // When endless scroll is off, the status becomes DISABLE_ENDLESS. Otherwise a NO_MORE_LOAD
        // payload sets that status.
        if (!adapter.isEndlessScrollEnabled()) {
            setStatus(EndlessStatus.DISABLE_ENDLESS);
        } else if (payloads.contains(Payload.NO_MORE_LOAD)) {
            setStatus(EndlessStatus.NO_MORE_LOAD);
        }
        switch (status) {
            case NO_MORE_LOAD:
                holder.textView.setVisibility(View.GONE);
                setStatus(EndlessStatus.MORE_TO_LOAD);
                break;
            // DISABLE_ENDLESS is not reset here, so the row stays empty until setStatus changes
            // it, even if endless scroll is enabled again.
            case DISABLE_ENDLESS:
                holder.textView.setVisibility(View.GONE);
                break;
            case ON_CANCEL:
                holder.textView.setVisibility(View.GONE);
                setStatus(EndlessStatus.MORE_TO_LOAD);
                break;
            case ON_ERROR:
                holder.textView.setText(context.getString(R.string.bc_error_network_off));
                setStatus(EndlessStatus.MORE_TO_LOAD);
                break;
            case MORE_TO_LOAD:
            default:
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.textView.setVisibility(View.GONE);
                break;
        }
    }
}
