/*
 * Modal busy indicator that can appear after a delay and then stays up for a minimum time. onStart
 * schedules showRunnable after delayMs, or runs it at once; that reveals the switcher and, if the
 * built-in indicator (child 0) is displayed, stamps shownAtMillis. dismiss defers the real
 * dismissal until minShowMs has passed since that stamp. Switching to a custom view (child 1)
 * clears the stamp, so no minimum applies. Each instance can be shown only once.
 */
package app.dialogs;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.renvivel.xq.R;
import com.renvivel.ycf.Globals;
import com.pf.common.utility.ActivityChecker;

import w.BarrierView;

public final class BusyIndicatorDialog extends BaseDialog {

    private final long delayMs;
    private final long minShowMs;
    /**
     * Uptime at which the indicator became visible. It is -1 before that or after a custom view
     * replaces it, and -1 makes dismiss act at once.
     */
    private long shownAtMillis = -1;
    /**
     * True until the first onStart; a second start throws, making each instance single-use.
     */
    private boolean started = true;
    private final ViewSwitcher switcher;
    private BackInterceptor backInterceptor;
    private final BarrierView barrierView;

    private BusyIndicatorDialog(BusyIndicatorDialog.Builder builder) {
        super(builder.activity, R.layout.busy_indicator_dialog);
        delayMs = builder.delayMs;
        minShowMs = builder.minDurationMs;
        getWindow().setWindowAnimations(R.style.WindowFadeOutAnimationFast);
        // Not cancelable, so back presses and outside touches don't close it.
        setCancelable(false);
        setMessage(builder.messageRes);
        switcher = (ViewSwitcher) findViewById(R.id.busy_indicator_switcher);
        barrierView = (BarrierView) findViewById(R.id.barrier_view);
    }

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            switcher.setVisibility(View.VISIBLE);
            // Only the built-in indicator starts the minimum-time clock; a custom view leaves the
            // stamp at -1.
            if (isIndicatorVisible()) {
                recordShowTime();
            }
        }
    };
    /**
     * Calls Dialog.dismiss directly, skipping the minimum-time check, and does nothing if the
     * activity is no longer alive.
     */
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (ActivityChecker.of(getActivity()).isAlive()) {
                BusyIndicatorDialog.super.dismiss();
            }
        }
    };

    private void recordShowTime() {
        shownAtMillis = SystemClock.uptimeMillis();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (started) {
            started = false;
        } else {
            throw new IllegalStateException("Can't show same instance again!!!");
        }

        scheduleShow();
    }

    private void scheduleShow() {
        // Clears any pending show first, so it cannot fire twice.
        Globals.removeFromMainThread(showRunnable);
        if (delayMs > 0) {
            Globals.postDelayedToMainThread(showRunnable, delayMs);
        } else {
            showRunnable.run();
        }
    }

    @Override
    protected void onStop() {
        // Cancels a pending show so the switcher isn't revealed after the dialog stops.
        Globals.removeFromMainThread(showRunnable);
        super.onStop();
    }

    @Override
    public void dismiss() {
        if (isShowing()) {
            // Drops an earlier deferred dismissal so only the latest delay counts.
            Globals.removeFromMainThread(dismissRunnable);

            // Example: minShowMs 500 and the indicator stamped 200 ms ago give a dismissal posted
            // 300 ms later. With no minimum, no stamp (-1) or enough time passed, it dismisses
            // now.
            final long elapsed = SystemClock.uptimeMillis() - shownAtMillis;
            if (minShowMs > 0 && shownAtMillis >= 0 && elapsed < minShowMs) {
                Globals.postDelayedToMainThread(dismissRunnable, minShowMs - elapsed);
            } else {
                super.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A true allowBack consumes the press. Otherwise Dialog's default runs, which cancels only
        // if the dialog has been made cancelable.
        if (backInterceptor != null && backInterceptor.allowBack()) {
            return;
        }
        super.onBackPressed();
    }

    public void setCustomLayout(int layoutId) {
        setCustomView(LayoutInflater.from(getContext()).inflate(
                layoutId, (ViewGroup) findViewById(R.id.custom), false));
    }

    /**
     * A non-null view selects child 1 and clears the stamp. Null returns to the indicator and
     * stamps the time if the switcher is already visible; otherwise showRunnable stamps it later.
     * Null while the indicator is displayed changes nothing.
     */
    public void setCustomView(View contentView) {
        if (contentView != null) {
            switcher.setDisplayedChild(1);
            FrameLayout custom = (FrameLayout) findViewById(R.id.custom);
            custom.removeAllViews();
            custom.addView(contentView);
            shownAtMillis = -1;
        } else if (!isIndicatorVisible()) {
            switcher.setDisplayedChild(0);
            if (switcher.getVisibility() == View.VISIBLE) {
                recordShowTime();
            }
        }
    }

    public void setMessage(int resId) {
        TextView message = (TextView) findViewById(R.id.dialog_message);
        // Non-positive ids leave the layout's default text.
        if (resId > 0) {
            message.setText(resId);
        }
    }

    public void setBarrierViews(Iterable<View> barrierViewsFixed) {
        barrierView.setBarrierViews(barrierViewsFixed);
        barrierView.setOnBarrierTouchListener(new BarrierView.BarrierTouchListener() {
            @Override
            public boolean onBarrierTouch(View barrier, MotionEvent event, boolean isOutBarrier) {
                // Touches that BarrierView flags as outside the barriers are passed on to the
                // activity, and the listener returns true for them.
                if (isOutBarrier) {
                    getActivity().dispatchTouchEvent(event);
                }
                return isOutBarrier;
            }
        });
    }

    public void setBackInterceptor(BackInterceptor backInterceptor) {
        this.backInterceptor = backInterceptor;
    }

    private boolean isIndicatorVisible() {
        return switcher.getDisplayedChild() == 0;
    }

    /**
     * Delay and minimum duration both default to 0, meaning show at once and dismiss at once.
     */
    public static final class Builder {
        private final Activity activity;
        private long delayMs;
        private long minDurationMs;
        private int messageRes;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public BusyIndicatorDialog.Builder setDelay(long delayMs) {
            this.delayMs = delayMs;
            return this;
        }

        public BusyIndicatorDialog.Builder setMinDuration(long minDurationMs) {
            this.minDurationMs = minDurationMs;
            return this;
        }

        public BusyIndicatorDialog build() {
            return new BusyIndicatorDialog(this);
        }

        public BusyIndicatorDialog buildAndShow() {
            final BusyIndicatorDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
