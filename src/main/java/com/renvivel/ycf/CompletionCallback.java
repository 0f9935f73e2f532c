package com.renvivel.ycf;

import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.CancellationException;

/**
 * Interface for clients interested in being informed about the completion of an
 * asynchronous operation.
 */
@Deprecated
public interface CompletionCallback
{
    /**
     * The operation succeeded.
     */
    @Deprecated
    void onSuccess();

    /**
     * Something unexpected went wrong behind the scene.
     */
    @Deprecated
    void onFailure();

    /**
     * The operation was canceled.
     */
    @Deprecated
    void onCancel();

    /**
     * Completes a future according to the callback received.
     */
    class SettableCompletion implements CompletionCallback
    {
        /**
         * Completed by whichever callback arrives first; later calls do not change it.
         */
        public final SettableFuture<Void> future = SettableFuture.create();

        @Override
        public void onSuccess()
        {
            future.set(null);
        }

        @Override
        public void onFailure()
        {
            // get() then throws ExecutionException wrapping a message-less RuntimeException.
            future.setException(new RuntimeException());
        }

        @Override
        public void onCancel()
        {
            // Set as an exception rather than cancelled, so isCancelled() stays false and get()
            // throws ExecutionException.
            future.setException(new CancellationException());
        }
    }
}
