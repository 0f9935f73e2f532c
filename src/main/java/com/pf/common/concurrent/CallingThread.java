package com.pf.common.concurrent;

import com.pf.common.PfCommon;

import java.util.concurrent.Executor;

/**
 * Special executors that run on either the main or calling-thread.
 */
public enum CallingThread implements Executor
{
    /**
     * Runs on main thread.
     */
    MAIN {
        @Override public void execute(Runnable command) {
            PfCommon.runOnMainThread(command);
        }
    },
    /**
     * Runs on calling-thread.
     */
    ANY {
        @Override public void execute(Runnable command) {
            // Runs synchronously before execute returns, so any exception from the command reaches
            // the caller.
            command.run();
        }
    }
}
