/*
 * Carries the outcome of a failed task as a server status, an exception, or both, and either one
 * may be null.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager.ResponseStatus;

/**
 * NetworkManager Status and Exception collection
 */
public class TaskError {

    public TaskError(ResponseStatus status, Exception exception) {
        mStatus = status;
        mException = exception;
    }

    public ResponseStatus getStatus() {
        return mStatus;
    }

    public Exception getException() {
        return mException;
    }

    /**
     * Always returns a new RuntimeException. A null error gives one with no message; otherwise the
     * message is "status=" plus the status (for example "status=null" for an exception-only
     * error), with the original exception as the cause when one is present.
     */
    public static Exception toException(TaskError error) {
        if (error == null) {
            return new RuntimeException();

        } else if (error.getException() == null) {
            return new RuntimeException("status=" + error.getStatus());

        } else {
            return new RuntimeException("status=" + error.getStatus(), error.getException());
        }
    }

    @Override
    public String toString() {
        // A non-OK status takes priority over the exception, and an OK status with no exception
        // falls through to the last message.
        if (mStatus != null && mStatus != ResponseStatus.OK) {
            return "mStatus is not OK: " + mStatus.toString();

        } else if (mException != null) {
            return mException.toString();

        } else {
            return "Both mStatus and mException are null";
        }
    }

    private final ResponseStatus mStatus;
    private final Exception mException;
}
