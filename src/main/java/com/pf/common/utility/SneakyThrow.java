/*
 * Rethrows any Throwable, checked or not, with no throws clause; the cast to T is erased, so it
 * never fails at runtime.
 */
package com.pf.common.utility;

public final class SneakyThrow {

    /**
     * Never returns normally, but the RuntimeException return type lets callers write throw
     * sneakyThrow(e).
     */
    public static RuntimeException sneakyThrow(Throwable ex) {
        SneakyThrow.throwUnchecked(ex);
        return null;
    }

    public static void throwUnchecked(Throwable ex) {
        SneakyThrow.<RuntimeException>rethrowChecked(ex);
    }

    // The unchecked cast lets any Throwable escape without being declared.
    private static <T extends Throwable> RuntimeException propagate(final Throwable desiredThrowable) throws T {
        throw (T) desiredThrowable;
    }

    private static <T extends Throwable> void rethrowChecked(Throwable ex) {
        try {
            propagate(ex);
        } catch (Throwable throwable) {
            throw propagate(throwable);
        }
    }

}
