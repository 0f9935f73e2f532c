/*
 * Provides one shared executor that hands each task to a single-thread pool with an unbounded
 * queue, so tasks run one at a time in submission order.
 */
package com.renvivel.ycf.funcam;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BackgroundExecutors
{
public static final Executor executor = new Executor()
{
    private final Executor serialExecutor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());

    @Override
    public void execute(Runnable command)
    {
        serialExecutor.execute(command);
    }
};
}
