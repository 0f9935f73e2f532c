package com.pf.common.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factories that name threads.
 */
public abstract class NamedThreadFactory implements ThreadFactory
{
    /**
     * Constructs a ThreadFactory that suffixes ascending integers starting from zero.  Thread names look like
     * "prefix0", "prefix1", and so on.
     *
     * @param prefix Prefix to attach to all threads
     * @return {@link ThreadFactory} that creates threads with a name prefix and ascending index.
     */
    public static ThreadFactory numbered(final String prefix)
    {
        class NumberedFactory extends NamedThreadFactory
        {
            /**
             * Atomic so concurrent newThread calls never share an index. The first thread is
             * "prefix0", the next "prefix1".
             */
            private final AtomicInteger counter = new AtomicInteger();

            @Override protected String threadName()
            {
                return prefix + counter.getAndIncrement();
            }
        }

        return new NumberedFactory();
    }

    /**
     * Constructs a simple {@link ThreadFactory} that uses the given name.
     *
     * @param name Name to give all created {@link Thread}s
     * @return {@link ThreadFactory} that creates named threads
     */
    public static ThreadFactory fixed(final String name)
    {
        class FixedFactory extends NamedThreadFactory
        {
            @Override protected String threadName()
            {
                // Every thread from this factory gets the same name, so names are not unique.
                return name;
            }
        }
        return new FixedFactory();
    }

    /**
     * Name to give the <em>next</em> created {@link Thread}.
     *
     * @return Thread name
     */
    protected abstract String threadName();

    @Override public Thread newThread(Runnable runnable)
    {
        // threadName is called exactly once per thread, so each numbered thread consumes one
        // index. The thread is returned unstarted.
        return new Thread(runnable, threadName());
    }
}
