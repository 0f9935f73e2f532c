/*
 * Watches every touch that passes through the layout with a GestureDetector. A fling whose
 * direction is LEFT or RIGHT and whose horizontal distance is at least 90dp is passed to the
 * SwipeListener. If the listener returns true, the event dispatched to the children is rewritten
 * as ACTION_CANCEL, so they abandon the gesture. The default listener returns false, so children
 * see every event unchanged until a listener is set.
 */
package w;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.funcam.FlingGestureListener;

public class SwipeRelativeLayout extends RelativeLayout
{
    /**
     * Computed once when the class loads, from the display metrics of Globals.getInstance(). At density 3,
     * 90dp is 270px.
     */
    private static final float SWIPE_DISTANCE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90f, Globals.getInstance().getResources()
            .getDisplayMetrics());
    private boolean cancelPending;
    private final GestureDetector gestureDetector;
    private SwipeListener swipeListener = NO_OP_LISTENER;

    public SwipeRelativeLayout(Context context)
    {
        super(context);
        gestureDetector = new GestureDetector(context, new SwipeGestureListener());
    }

    public SwipeRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new SwipeGestureListener());
    }

    public SwipeRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(context, new SwipeGestureListener());
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event)
    {
        // The detector sees each event before the children do. A fling is recognized on the same
        // event that ends it, so cancelPending set here replaces that very event with a cancel.
        gestureDetector.onTouchEvent(event);
        final boolean handled;
        if (cancelPending)
        {
            cancelPending = false;
            // A copy is changed so that the caller's event stays intact; the copy is recycled
            // after dispatch.
            final MotionEvent e = MotionEvent.obtain(event);
            e.setAction(MotionEvent.ACTION_CANCEL);
            handled = super.dispatchTouchEvent(e);
            e.recycle();
        } else
        {
            handled = super.dispatchTouchEvent(event);
        }
        return handled;
    }

    public static boolean isHorizontalSwipe(final MotionEvent event, final MotionEvent event2, final FlingGestureListener.Direction direction)
    {
        // Missing events give a distance of 0, which never counts as a swipe. Only the X
        // difference counts, so at density 3 the fingers must move at least 270px horizontally.
        final float distance = event != null && event2 != null ? Math.abs(event.getX() - event2.getX()) : 0;
        return distance >= SWIPE_DISTANCE && (direction == FlingGestureListener.Direction.LEFT || direction == FlingGestureListener.Direction.RIGHT);
    }

    public void setSwipeListener(final SwipeListener swipeListener)
    {
        this.swipeListener = swipeListener;
    }

    public boolean handleSwipe(final FlingGestureListener.Direction direction)
    {
        return swipeListener.onSwipe(direction);
    }

    public static final SwipeListener NO_OP_LISTENER = new SwipeListener()
    {
        @Override
        public boolean onSwipe(final FlingGestureListener.Direction direction)
        {
            return false;
        }
    };

    private final class SwipeGestureListener extends FlingGestureListener.FlingListener
    {
        @Override
        public boolean onDown(final MotionEvent event)
        {
            return true;
        }

        @Override
        public void onShowPress(final MotionEvent motionEvent)
        {
        }

        @Override
        public boolean onSingleTapUp(final MotionEvent motionEvent)
        {
            return true;
        }

        @Override
        public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY)
        {
            return true;
        }

        @Override
        public void onLongPress(final MotionEvent motionEvent)
        {
        }

        @Override
        public void onFlingGesture(final MotionEvent e1, final MotionEvent e2, final FlingGestureListener.Direction direction)
        {
            if (isHorizontalSwipe(e1, e2, direction))
            {
                // The cancel flag follows the listener's result, so a listener returning false
                // leaves the children's gesture intact.
                cancelPending = handleSwipe(direction);
            }
        }
    }

    public interface SwipeListener
    {
        boolean onSwipe(FlingGestureListener.Direction direction);
    }
}
