/*
 * Ties an ActionModeAdapter's edit mode to a BarrierView added to the activity's decor view.
 * Entering the mode, by long click or startEditMode(), adds the barrier; leaving it removes the
 * barrier. The Builder collects the activity, the adapter, a view handed to the barrier, the
 * selection action and a callback, and build() installs the edit and normal actions on the
 * adapter. A barrier touch reported with pointInActionView false exits edit mode and removes the
 * barrier. DeletionModeCallback hears onStart and onStop each time a barrier is actually added or
 * removed.
 */
package com.renvivel.ycf.widgetpool.recyclerview;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renvivel.ycf.widgetpool.recyclerview.SelectableAdapter.ItemAction;
import com.renvivel.ycf.widgetpool.recyclerview.SelectableAdapter.SelectableViewHolder;
import com.pf.common.utility.Log;

import w.BarrierView;

import java.util.Collections;

public final class ItemActionUnit {

    private final DeletionModeHelper helper;
    private final ActionModeAdapter<?, ?> adapter;

    private ItemActionUnit(Builder builder) {
        this.adapter = builder.adapter;
        this.helper = new DeletionModeHelper(builder);
        configureActions(builder.action);
    }

    /**
     * The adapter runs the edit action right after switching into edit mode on a long click, and
     * the normal action right after switching out on a click, so the barrier follows the mode.
     * Both return true to end click dispatch.
     */
    private void configureActions(final ItemAction action) {
        adapter.setEditAction(new ItemAction() {
            @Override
            public boolean perform(SelectableViewHolder vh) {
                helper.showBarrier();
                return true;
            }
        });

        adapter.setNormalAction(new ItemAction() {
            @Override
            public boolean perform(SelectableViewHolder vh) {
                helper.hideBarrier();

                return true;
            }
        });

        // A null action becomes NO_OP in the adapter, which leaves every selection view invisible.
        adapter.setSelectedAction(action);
    }

    /**
     * enterEditMode() rebinds only if the mode changed, and showBarrier() logs and returns if a
     * barrier already exists, so repeated calls never add a second barrier.
     */
    public void startEditMode() {
        adapter.enterEditMode();
        helper.showBarrier();
    }

    public void stopEditMode() {
        adapter.exitEditMode();
        helper.hideBarrier();
    }

    public boolean isEditMode() {
        return adapter.isSelectable();
    }

    /**
     * Holds at most one BarrierView. barrierView is non-null exactly while that barrier has been
     * added to the decor view and not yet removed.
     */
    private static final class DeletionModeHelper {

        private final Activity activity;
        private final View actionView;
        private final DeletionModeCallback callback;
        private final BarrierView.BarrierTouchListener barrierListener;

        private DeletionModeHelper(Builder builder) {
            this.activity = builder.activity;
            this.actionView = builder.actionView;

            final ActionModeAdapter<?, ?> adapter = builder.adapter;
            this.barrierListener = new BarrierView.BarrierTouchListener() {
                @Override
                public boolean onBarrierTouch(View view, MotionEvent event, boolean pointInActionView) {
                    if(pointInActionView) {
                        return false;
                    }
                    adapter.exitEditMode();
                    hideBarrier();
                    return true;
                }
            };

            // A null callback is replaced by NO_OP, so showBarrier and hideBarrier call it without
            // checks.
            this.callback = builder.callback != null ? builder.callback : DeletionModeCallback.NO_OP;
        }

        private ViewGroup getRootView() {
            //noinspection ConstantConditions
            return (ViewGroup) activity.getWindow().getDecorView();
        }

        private BarrierView barrierView;

        public void showBarrier() {
            if(barrierView != null) {
                Log.d("ItemActionUnit", "Already in deletion mode!!!");
                return;
            }

            barrierView = new BarrierView(activity);
            barrierView.setOnBarrierTouchListener(barrierListener);
            barrierView.setBarrierViews(Collections.singletonList(actionView));
            //noinspection ConstantConditions
            getRootView().addView(barrierView);

            // Reached only when a new barrier was just added, so a duplicate show never repeats
            // onStart.
            callback.onStart();
        }

        public void hideBarrier() {
            if(barrierView == null) {
                Log.d("ItemActionUnit", "Didn't start deletion mode!!!");
                return;
            }

            getRootView().removeView(barrierView);
            barrierView = null;

            // Runs after removal and only when a barrier existed, mirroring onStart.
            callback.onStop();
        }
    }

    public interface DeletionModeCallback {
        void onStart();

        void onStop();

        //@formatter:off
        DeletionModeCallback NO_OP = new DeletionModeCallback() {
            @Override
            public void onStart() {}

            @Override
            public void onStop() {}
        };
        //@formatter:on
    }

    /**
     * activity and adapter come through the constructor. The setters may be skipped: a null action
     * or callback ends up as NO_OP.
     */
    public static final class Builder {

        private final Activity activity;
        private final ActionModeAdapter<?, ?> adapter;

        private View actionView;
        private ItemAction action;
        private DeletionModeCallback callback;

        public Builder(Activity activity, ActionModeAdapter<?, ?> adapter) {
            this.activity = activity;
            this.adapter = adapter;
        }

        public Builder setActionView(View actionView) {
            this.actionView = actionView;
            return this;
        }

        public Builder setAction(ItemAction action) {
            this.action = action;
            return this;
        }

        public Builder setCallback(DeletionModeCallback callback) {
            this.callback = callback;
            return this;
        }

        public ItemActionUnit build() {
            return new ItemActionUnit(this);
        }
    }
}
