/*
 * Checks PromisedTask chains: results flow through then() to a final callback, an error skips
 * later tasks and reaches the callback with its code, cancel stops a delayed task, and
 * firstSuccess falls back through a list. Background work is awaited with get(), and callbacks
 * posted to the main thread run when the paused Robolectric looper is idled.
 */
package com.pf.common.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PromisedTaskTest {

    /**
     * For example, times(2) started with 3 yields 6.
     */
    private static PromisedTask<Integer, Void, Integer> times(final int factor) {
        return new PromisedTask<Integer, Void, Integer>() {
            @Override
            protected Integer run(Integer value) {
                return value * factor;
            }
        };
    }

    /**
     * Always throws a TaskError carrying the given code and the message "failed <code>".
     */
    private static PromisedTask<Integer, Void, Integer> failing(final int code) {
        return new PromisedTask<Integer, Void, Integer>() {
            @Override
            protected Integer run(Integer value) throws TaskError {
                throw new TaskError().setCode(code).setMessage("failed " + code);
            }
        };
    }

    /**
     * Waits for the background task before the callback, then runs what it posted to the main
     * thread, where callbacks run.
     */
    private static void awaitMain(PromisedTask<?, ?, ?> beforeCallback) throws Exception {
        try {
            beforeCallback.get();
        } catch (PromisedTask.TaskError ignored) {
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thenPassesEachResultOnAndTheCallbackGetsTheLast() throws Exception {
        final List<Integer> done = new ArrayList<>();
        // times(2) on 3 gives 6, and times(5) then gives 30; then() returns the chained task, so
        // last is the times(5) task.
        PromisedTask<Integer, Void, Integer> last = times(2).start(3).then(times(5));
        last.then(new PromisedTask.PromisedTaskCallback<Integer>() {
            @Override
            protected void onDone(Integer result) {
                done.add(result);
            }
        });
        // The callback is attached after last, so waiting on last and then idling delivers it.
        awaitMain(last);
        assertEquals(Arrays.asList(30), done);
    }

    @Test
    public void anErrorSkipsTheRestAndReachesTheCallbackWithItsCode() throws Exception {
        final AtomicInteger ran = new AtomicInteger();
        final List<Integer> errors = new ArrayList<>();
        PromisedTask<Integer, Void, Integer> middle = new PromisedTask<Integer, Void, Integer>() {
            @Override
            protected Integer run(Integer value) {
                ran.incrementAndGet();
                return value;
            }
        };
        // failing(-6) throws, so middle never runs, the callback gets -6, and middle.get() throws
        // the same code.
        failing(-6).start(1)
                .then(middle)
                .then(new PromisedTask.PromisedTaskCallback<Integer>() {
                    @Override
                    protected void onError(int errorCode) {
                        errors.add(errorCode);
                    }
                });
        awaitMain(middle);
        assertEquals(0, ran.get());
        assertEquals(Arrays.asList(-6), errors);
        try {
            middle.get();
            fail();
        } catch (PromisedTask.TaskError e) {
            assertEquals(-6, e.getErrorCode());
        }
    }

    @Test
    public void cancelStopsAWaitingTaskAndTheTasksAfterIt() throws Exception {
        final AtomicInteger ran = new AtomicInteger();
        final List<String> events = new ArrayList<>();
        PromisedTask<Integer, Void, Integer> slow = new PromisedTask<Integer, Void, Integer>() {
            @Override
            protected Integer run(Integer value) {
                ran.incrementAndGet();
                return value;
            }
        }.delay(TimeUnit.SECONDS.toMillis(30));
        slow.start(1)
                .then(new PromisedTask.PromisedTaskCallback<Integer>() {
                    @Override
                    protected void onDone(Integer result) {
                        events.add("done");
                    }

                    @Override
                    protected void onCancelled() {
                        events.add("cancelled");
                    }
                });
        slow.cancel();
        awaitMain(slow);
        assertTrue(slow.isCancelled());
        assertEquals(0, ran.get());
        // Only onCancelled fires; onDone is not called for a cancelled chain.
        assertEquals(Arrays.asList("cancelled"), events);
    }

    @Test
    public void firstSuccessTriesTheNextTaskAfterAFailure() throws Exception {
        // failing(-1) fails on 2, times(7) then yields 14, and times(100) is never reached.
        PromisedTask<Integer, Void, Integer> task = PromisedTask.firstSuccess(Arrays.asList(failing(-1), times(7), times(100)));
        assertEquals(Integer.valueOf(14), task.start(2).get());

        PromisedTask<Integer, Void, Integer> allFail = PromisedTask.firstSuccess(Arrays.asList(failing(-1), failing(-2)));
        try {
            allFail.start(2).get();
            fail();
        } catch (PromisedTask.TaskError e) {
            // When all tasks fail, the error reported is the last one, -2.
            assertEquals(-2, e.getErrorCode());
        }
    }
}
