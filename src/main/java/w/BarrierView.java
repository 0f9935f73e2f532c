package w;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;

/**
 * A transparent view over a window that sorts each touch: inside one of the barrier views, or
 * outside them all. The listener decides what happens to it.
 */
public class BarrierView extends View {

    public interface BarrierTouchListener {
        /**
         * @param isOutBarrier true when the touch is outside every barrier view
         * @return true when the touch is consumed
         */
        boolean onBarrierTouch(View barrier, MotionEvent event, boolean isOutBarrier);
    }

    private Iterable<View> barrierViews = Collections.emptyList();
    private BarrierTouchListener listener;

    public BarrierView(Context context) {
        super(context);
    }

    public BarrierView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBarrierViews(Iterable<View> barrierViews) {
        this.barrierViews = barrierViews != null ? barrierViews : Collections.<View>emptyList();
    }

    public void setOnBarrierTouchListener(BarrierTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        return listener.onBarrierTouch(this, event, !isInBarrier(event));
    }

    private boolean isInBarrier(MotionEvent event) {
        final Rect rect = new Rect();
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        for (View view : barrierViews) {
            if (view != null && view.isShown() && view.getGlobalVisibleRect(rect) && rect.contains(x, y)) {
                return true;
            }
        }
        return false;
    }
}
