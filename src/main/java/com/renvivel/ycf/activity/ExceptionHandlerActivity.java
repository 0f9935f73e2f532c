package com.renvivel.ycf.activity;

import com.google.common.util.concurrent.Runnables;
import com.renvivel.ycf.NewBaseActivity;
import com.pf.common.utility.Log;

public abstract class ExceptionHandlerActivity extends NewBaseActivity {
    private UnexpectedTerminationHandler terminationHandler;

    /**
     * Disarms and uninstalls the previous handler first. Each call then installs a new thread
     * handler, which chains to the one it replaces.
     */
    protected final void registerOnTerminate(Runnable onTerminate) {
        release();
        terminationHandler = new UnexpectedTerminationHandler(onTerminate);
    }

    protected final void release() {
        if (terminationHandler != null) {
            terminationHandler.disarm();
            terminationHandler.uninstall();
        }
    }

    @Override
    protected void onPause() {
        // Only a finishing pause disarms the callback. An ordinary pause keeps it armed.
        if (isFinishing()) {
            release();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public void finish() {
        release();
        super.finish();
    }

    /**
     * Handles an uncaught exception on the creating thread: runs onTerminate once,
     * then passes the exception on to the previous handler.
     */
    public static class UnexpectedTerminationHandler {
        private Runnable onTerminate = Runnables.doNothing();
        private Thread installedThread;
        private Thread.UncaughtExceptionHandler savedPreviousHandler;
        private Thread.UncaughtExceptionHandler installedHandler;

        /**
         * @param onTerminate if an uncaught exception happens, onTerminate will be invoked
         */
        public UnexpectedTerminationHandler(Runnable onTerminate) {
            this.onTerminate = (onTerminate == null) ? Runnables.doNothing() : onTerminate;
            // Installs on the thread that constructs this object, replacing its handler and
            // keeping the old one to delegate to.
            final Thread thread = Thread.currentThread();
            final Thread.UncaughtExceptionHandler previousHandler = thread.getUncaughtExceptionHandler();
            installedThread = thread;
            savedPreviousHandler = previousHandler;
            thread.setUncaughtExceptionHandler(installedHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.d("UnexpectedTerminationHelper", "thread=" + thread, ex);
                    // The callback is read and disarmed before it runs, so it runs at most once.
                    // Its exceptions are swallowed so the original crash still reaches the
                    // previous handler.
                    Runnable onTerminate = UnexpectedTerminationHandler.this.onTerminate;
                    UnexpectedTerminationHandler.this.disarm();
                    try {
                        onTerminate.run();
                    } catch (Exception e) {
                        // ignore
                    }

                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, ex);
                    }
                }
            });
        }

        /**
         * Disarm this structure. This clears onTerminate so it will no longer run.
         */
        public void disarm() {
            onTerminate = Runnables.doNothing();
        }

        private void uninstall() {
            if (installedThread != null && installedThread.getUncaughtExceptionHandler() == installedHandler) {
                installedThread.setUncaughtExceptionHandler(savedPreviousHandler);
            }
        }
    }
}
