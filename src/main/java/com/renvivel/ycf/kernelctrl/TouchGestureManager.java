/*
 * Turns touch and hover MotionEvents into callbacks for registered listeners, tracking a single
 * pointer by its id. onTouchEvent sorts events by masked action: a down reaches move listeners,
 * movement of the tracked pointer reaches press listeners, and lifting it reaches release
 * listeners. Hover movement reaches swipe listeners and hover exit reaches drag listeners. When
 * consume is true, down, move and up events are copied into a queue instead of notifying; onResult
 * replays them with consume false on success and recycles every copy either way. One instance
 * exists, reached through getInstance, and its lock guards the listener lists.
 */
package com.renvivel.ycf.kernelctrl;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

public class TouchGestureManager implements ImageEventListener {

    /************************************************************************************
     * Property                                                                         *
     ************************************************************************************/
    public static UUID instanceId = UUID.randomUUID();
    /**
     * moveX/moveY hold the last hover position; lastX/lastY hold the last position of the tracked
     * pointer.
     */
    private float moveX, moveY, lastX, lastY;
    /**
     * Id of the tracked pointer. The down handlers set it, and release does not clear it.
     */
    private int pointerId;

    private View view;
    /**
     * The listener lists are created once in the constructor and read or changed only under the
     * instance lock.
     */
    private ArrayList<OnMoveListener> moveListeners = null;
    private ArrayList<OnPressListener> pressListeners = null;
    private ArrayList<OnReleaseListener> releaseListeners = null;
    private ArrayList<OnSwipeListener> swipeListeners = null;
    private ArrayList<OnDragListener> dragListeners = null;
    /**
     * Holds copies of deferred events. It is null until the first deferral and is reset to null by
     * onResult.
     */
    private LinkedList<MotionEvent> pendingEvents = null;

    /************************************************************************************
     * Constructor                                                                      *
     ************************************************************************************/

    private TouchGestureManager() {
        // pendingEvents is left null here and created only when an event is first deferred.
        super();

        this.moveListeners = new ArrayList<OnMoveListener>();
        this.pressListeners = new ArrayList<OnPressListener>();
        this.releaseListeners = new ArrayList<OnReleaseListener>();
        this.swipeListeners = new ArrayList<OnSwipeListener>();
        this.dragListeners = new ArrayList<OnDragListener>();
    }

    /************************************************************************************
     * Static                                                                           *
     ************************************************************************************/

    private static class InstanceHolder {
        /**
         * Created when InstanceHolder is first used, which is the first getInstance call.
         */
        private final static TouchGestureManager INSTANCE = new TouchGestureManager();
    }

    public static TouchGestureManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /************************************************************************************
     * Move Listener                                                              *
     ************************************************************************************/

    public static interface OnMoveListener {
        public void onMove(float moveX, float moveY);
    }

    public void addMoveListener(OnMoveListener l) {
        synchronized (this) {
            // contains uses equals, so adding a listener that is already registered does nothing.
            if (!this.moveListeners.contains(l)) {
                this.moveListeners.add(l);
            }
        }
    }

    public void removeMoveListener(OnMoveListener l) {
        synchronized (this) {
            // Removes the first equal entry; removing an unregistered listener changes nothing.
            if (this.moveListeners.contains(l)) {
                this.moveListeners.remove(l);
            }
        }
    }

    /************************************************************************************
     * Release Listener                                                              *
     ************************************************************************************/

    public static interface OnReleaseListener {
        public void onRelease(float x, float y);
    }

    public void addReleaseListener(OnReleaseListener l) {
        synchronized (this) {
            if (!this.releaseListeners.contains(l)) {
                this.releaseListeners.add(l);
            }
        }
    }

    public void removeReleaseListener(OnReleaseListener l) {
        synchronized (this) {
            if (this.releaseListeners.contains(l)) {
                this.releaseListeners.remove(l);
            }
        }
    }

    /************************************************************************************
     * Press Listener                                                             *
     ************************************************************************************/

    public static interface OnPressListener {
        public void onPress(float x, float y);
    }

    public void addPressListener(OnPressListener l) {
        synchronized (this) {
            if (!this.pressListeners.contains(l)) {
                this.pressListeners.add(l);
            }
        }
    }

    public void removePressListener(OnPressListener l) {
        synchronized (this) {
            if (this.pressListeners.contains(l)) {
                this.pressListeners.remove(l);
            }
        }
    }

    /************************************************************************************
     * Swipe Listener                                                             *
     ************************************************************************************/

    public static interface OnSwipeListener {
        public void onSwipe(float x, float y);
    }

    /************************************************************************************
     * Drag Listener                                                             *
     ************************************************************************************/

    public static interface OnDragListener {
        public void onDrag(float x, float y);
    }

    /************************************************************************************
     * Notify Move Events                                                                         *
     ************************************************************************************/

    private void notifyMove(float moveX, float moveY) {
        // Notification holds the manager's lock, which is reentrant. Listeners are notified from
        // a copy of the list, so one that adds or removes a listener of the same kind during its
        // callback does not disturb the iteration.
        synchronized (this) {
            for (OnMoveListener l : new ArrayList<OnMoveListener>(this.moveListeners)) {
                l.onMove(moveX, moveY);
            }
        }
    }

    private void notifySwipe(float x, float y) {
        synchronized (this) {
            // Iterates the list itself rather than a copy, unlike move, press and release
            // notification.
            for (OnSwipeListener l : this.swipeListeners) {
                l.onSwipe(x, y);
            }
        }
    }

    private void notifyDrag(float x, float y) {
        synchronized (this) {
            for (OnDragListener l : this.dragListeners) {
                l.onDrag(x, y);
            }
        }
    }

    private void notifyPress(float x, float y) {
        synchronized (this) {
            for (OnPressListener l : new ArrayList<OnPressListener>(this.pressListeners)) {
                l.onPress(x, y);
            }
        }
    }

    private void notifyRelease(float x, float y) {
        synchronized (this) {
            for (OnReleaseListener l : new ArrayList<OnReleaseListener>(this.releaseListeners)) {
                l.onRelease(x, y);
            }
        }
    }

    /************************************************************************************
     * On Touch Event                                                           *
     ************************************************************************************/
    private void handlePointerDown(MotionEvent event, Boolean consume) {
        // For ACTION_DOWN the action index names the pointer that went down.
        int ptrIndex = event.getActionIndex();

        // The id is taken before the count check, so tracking switches to this pointer even if no
        // notification follows.
        pointerId = event.getPointerId(ptrIndex);
        if (event.getPointerCount() > event.getActionIndex()) {
            lastX = event.getX(ptrIndex);
            lastY = event.getY(ptrIndex);
            // consume is unboxed here, so it must not be null. When true, a copy from
            // MotionEvent.obtain is queued for onResult instead of notifying.
            if (consume) {
                if (pendingEvents == null) {
                    pendingEvents = new LinkedList<MotionEvent>();
                }
                pendingEvents.add(MotionEvent.obtain(event));
            } else {
                notifyMove(lastX, lastY);
            }
        }
    }

    private void handlePointerDownFirst(MotionEvent event, Boolean consume) {
        // Only a new pointer landing at index 0 takes over tracking; a finger added at any other
        // index is ignored.
        if (event.getActionIndex() == 0) {
            int ptrIndex = event.getActionIndex();
            pointerId = event.getPointerId(ptrIndex);
            if (event.getPointerCount() > event.getActionIndex()) {
                lastX = event.getX(ptrIndex);
                lastY = event.getY(ptrIndex);
                if (consume) {
                    if (pendingEvents == null) {
                        pendingEvents = new LinkedList<MotionEvent>();
                    }
                    pendingEvents.add(MotionEvent.obtain(event));
                } else {
                    notifyMove(lastX, lastY);
                }
            }
        }
    }

    private void handleHoverEnter(MotionEvent event) {
        // findPointerIndex gives -1 when the tracked pointer is absent from this event, and the
        // event is then skipped.
        int ptrIndex = event.findPointerIndex(pointerId);
        if (ptrIndex != -1 && event.getPointerCount() > ptrIndex) {
            float _x = event.getX(ptrIndex);
            float _y = event.getY(ptrIndex);
            // Only a change of position notifies, so two hover events at (10, 20) in a row produce
            // one swipe callback.
            if (_x != this.moveX || _y != this.moveY) {
                this.moveX = _x;
                this.moveY = _y;
                notifySwipe(moveX, moveY);
            }
        }
    }

    private void handleHoverExit(MotionEvent event) {
        int ptrIndex = event.findPointerIndex(pointerId);
        if (ptrIndex != -1 && event.getPointerCount() > ptrIndex) {
            // Unlike hover movement, exit notifies drag listeners even when the position is
            // unchanged.
            this.moveX = event.getX(ptrIndex);
            this.moveY = event.getY(ptrIndex);
            notifyDrag(moveX, moveY);
        }
    }

    private void handlePointerMove(MotionEvent event, Boolean consume) {
        int ptrIndex = event.findPointerIndex(pointerId);
        if (ptrIndex != -1 && event.getPointerCount() > ptrIndex) {
            float _x = event.getX(ptrIndex);
            float _y = event.getY(ptrIndex);
            // While deferring, lastX/lastY stay unchanged. On replay each queued copy is compared
            // again in order, and only real changes reach press listeners.
            if (_x != lastX || _y != lastY) {
                if (consume) {
                    if (pendingEvents == null) {
                        pendingEvents = new LinkedList<MotionEvent>();
                    }
                    pendingEvents.add(MotionEvent.obtain(event));
                } else {
                    lastX = _x;
                    lastY = _y;
                    notifyPress(lastX, lastY);
                }
            }
        }
    }

    private void handlePointerUp(MotionEvent event, Boolean consume) {
        int ptrIndex = event.getActionIndex();
        // Reacts only when the lifted pointer is the tracked one. The stored position is updated
        // even when the event is deferred.
        if (event.getPointerId(ptrIndex) == pointerId && event.getPointerCount() > event.getActionIndex()) {
            lastX = event.getX(ptrIndex);
            lastY = event.getY(ptrIndex);
            if (consume) {
                if (pendingEvents == null) {
                    pendingEvents = new LinkedList<MotionEvent>();
                }
                pendingEvents.add(MotionEvent.obtain(event));
            } else {
                notifyRelease(lastX, lastY);
            }
            // With a mouse, the release point also becomes the hover position. Swipe listeners are
            // notified along with the release, so a deferred release defers them too.
            int toolType = event.getToolType(ptrIndex);
            if (!consume && toolType == MotionEvent.TOOL_TYPE_MOUSE) {
                moveX = lastX;
                moveY = lastY;
                notifySwipe(moveX, moveY);
            }
        }
    }

    /************************************************************************************
     * ImageEventListener Methods                                                           *
     ************************************************************************************/

    @Override
    public void onTouchEvent(MotionEvent event, Boolean consume) {
        // Actions not listed here, such as ACTION_CANCEL, are ignored. ACTION_UP and
        // ACTION_POINTER_UP share one handler, and hover move and hover enter share another.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handlePointerDown(event, consume);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                handlePointerDownFirst(event, consume);
                break;
            case MotionEvent.ACTION_MOVE:
                handlePointerMove(event, consume);
                break;
            case MotionEvent.ACTION_UP:
                handlePointerUp(event, consume);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                handlePointerUp(event, consume);
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                handleHoverEnter(event);
                break;
            case MotionEvent.ACTION_HOVER_ENTER:
                handleHoverEnter(event);
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                handleHoverExit(event);
                break;
        }
    }

    @Override
    public void onViewTouched(View view) {
        // Stores the view most recently reported as touched.
        this.view = view;
    }

    @Override
    public void onResult(Boolean eventSuccess) {
        // Replaying with consume false queues no new copies, so the queue size stays fixed while
        // the loop runs. eventSuccess is unboxed only if something is queued. For example, a
        // deferred down and move replayed with true notify move listeners and then press
        // listeners; with false, neither is notified.
        if (pendingEvents != null && pendingEvents.size() > 0) {
            for (int i = 0; i < pendingEvents.size(); i++) {
                if (eventSuccess) {
                    onTouchEvent(pendingEvents.get(i), false);
                }
                // Each queued copy came from MotionEvent.obtain, so it is recycled after its
                // replay, or without any replay on failure.
                pendingEvents.get(i).recycle();
            }
        }
        // Clearing the field means the next deferral starts a fresh list.
        pendingEvents = null;
    }
}
