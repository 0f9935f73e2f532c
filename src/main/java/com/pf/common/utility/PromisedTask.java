package com.pf.common.utility;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.NamedThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One step of an asynchronous chain. {@link #start} runs {@link #run} on a background thread (after
 * the {@link #delay}, if any); its result resolves the task and starts every task added by
 * {@link #then} with it. A {@link TaskError} thrown by run, or a {@link #reject}, fails the task
 * and every task after it; {@link #cancel} does the same with {@link #onCancelled}. Only the first
 * of resolve, reject and cancel counts. The onError and onCancelled hooks run on the main thread.
 */
public abstract class PromisedTask<Params, Progress, Result> {
    public static final Executor BACKGROUND_EXECUTOR = Executors.newCachedThreadPool(NamedThreadFactory.numbered("PromisedTask-"));

    private enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

    private State state = State.PENDING;
    private volatile boolean cancelled;
    private Result result;
    private TaskError error;
    private long delayMs;
    private final CountDownLatch finished = new CountDownLatch(1);
    private final List<PromisedTask<? super Result, ?, ?>> nextTasks = new ArrayList<>();

    protected abstract Result run(Params params) throws TaskError;

    /**
     * Where {@link #run} is called; callbacks run on the main thread.
     */
    Executor executor() {
        return BACKGROUND_EXECUTOR;
    }

    public PromisedTask<Params, Progress, Result> delay(long delayMs) {
        this.delayMs = delayMs;
        return this;
    }

    public PromisedTask<Params, Progress, Result> start(final Params params) {
        synchronized (this) {
            if (state != State.PENDING) {
                return this;
            }
            state = State.RUNNING;
        }
        executor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (delayMs > 0) {
                        Thread.sleep(delayMs);
                    }
                    if (!isCancelled()) {
                        Result r = PromisedTask.this.run(params);
                        if (!isCancelled()) {
                            resolve(r);
                        }
                    }
                } catch (TaskError e) {
                    reject(e);
                } catch (Throwable t) {
                    reject(new TaskError(t));
                }
            }
        });
        return this;
    }

    /**
     * Adds the task that gets this one's result, and returns it so chains read left to right. A
     * task added after this one has finished starts (or fails) at once.
     */
    public <T extends PromisedTask<? super Result, ?, ?>> T then(T next) {
        State s;
        synchronized (this) {
            s = state;
            if (s == State.PENDING || s == State.RUNNING) {
                nextTasks.add(next);
                return next;
            }
        }
        passOn(next, s);
        return next;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void passOn(PromisedTask next, State s) {
        if (s == State.DONE) {
            next.start(result);
        } else if (s == State.FAILED) {
            next.fail(error);
        } else {
            next.cancel();
        }
    }

    private void finish(State s) {
        List<PromisedTask<? super Result, ?, ?>> nexts;
        synchronized (this) {
            nexts = new ArrayList<>(nextTasks);
            nextTasks.clear();
        }
        for (PromisedTask<? super Result, ?, ?> next : nexts) {
            passOn(next, s);
        }
        finished.countDown();
    }

    private synchronized boolean moveTo(State s) {
        if (state == State.DONE || state == State.FAILED || state == State.CANCELLED) {
            return false;
        }
        state = s;
        return true;
    }

    protected void resolve(Result result) {
        synchronized (this) {
            if (state != State.RUNNING) {
                return;
            }
            this.result = result;
            state = State.DONE;
        }
        finish(State.DONE);
    }

    public void reject(TaskError error) {
        fail(error != null ? error : new TaskError());
    }

    private void fail(final TaskError error) {
        synchronized (this) {
            if (!moveTo(State.FAILED)) {
                return;
            }
            this.error = error;
        }
        CallingThread.MAIN.execute(new Runnable() {
            @Override
            public void run() {
                onError(error);
            }
        });
        finish(State.FAILED);
    }

    public void cancel() {
        cancelled = true;
        if (!moveTo(State.CANCELLED)) {
            return;
        }
        CallingThread.MAIN.execute(new Runnable() {
            @Override
            public void run() {
                onCancelled();
            }
        });
        finish(State.CANCELLED);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    protected void onError(TaskError error) {
    }

    protected void onCancelled() {
    }

    /**
     * Waits for this task to end and returns its result; a failed or cancelled task throws.
     */
    public Result get() throws TaskError {
        try {
            finished.await();
        } catch (InterruptedException e) {
            throw new TaskError(e);
        }
        synchronized (this) {
            if (state == State.DONE) {
                return result;
            }
            throw state == State.FAILED ? error : new TaskError().setMessage("cancelled");
        }
    }

    /**
     * Starts the tasks one after another with the same params, each after the one before has
     * failed, and resolves with the first result. Fails with the last error when all fail.
     */
    public static <S, P, R> PromisedTask<S, P, R> firstSuccess(final List<? extends PromisedTask<S, P, R>> tasks) {
        return new PromisedTask<S, P, R>() {
            @Override
            protected R run(S params) throws TaskError {
                TaskError last = new TaskError().setMessage("no task");
                for (PromisedTask<S, P, R> task : tasks) {
                    if (isCancelled()) {
                        break;
                    }
                    try {
                        return task.start(params).get();
                    } catch (TaskError e) {
                        last = e;
                    }
                }
                throw last;
            }

            @Override
            public void cancel() {
                super.cancel();
                for (PromisedTask<S, P, R> task : tasks) {
                    task.cancel();
                }
            }
        };
    }

    public static class TaskError extends Exception {
        public int errorCode;
        public String message;

        public TaskError() {
        }

        public TaskError(Throwable cause) {
            super(cause);
            message = String.valueOf(cause);
        }

        public TaskError setCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public TaskError setMessage(String message) {
            this.message = message;
            return this;
        }

        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "TaskError[" + errorCode + "] " + message;
        }
    }

    /**
     * The end of a chain: gets the result in {@link #onDone}, or the error, on the main thread.
     */
    public abstract static class PromisedTaskCallback<T> extends PromisedTask<T, Void, Void> {
        @Override
        Executor executor() {
            return CallingThread.MAIN;
        }

        @Override
        protected final Void run(T result) {
            onDone(result);
            return null;
        }

        protected void onDone(T result) {
        }

        @Override
        protected void onError(TaskError error) {
            onError(error.errorCode);
        }

        protected void onError(int errorCode) {
        }
    }

    public abstract static class TaskCallback<T> extends PromisedTaskCallback<T> {
    }

    public abstract static class ResultCallback<T> extends PromisedTaskCallback<T> {
    }
}
