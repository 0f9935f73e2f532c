package com.pf.common.debug;

/**
 * A {@link Throwable} that only records a call stack for debugging.
 */
public class NotAnError extends Throwable {

    public NotAnError() {
        // The default message marks the trace as informational, not a failure.
        this("Don't panic. This is a call stack for reference.");
    }

	public NotAnError(String message) {
		super(message);
	}
}
