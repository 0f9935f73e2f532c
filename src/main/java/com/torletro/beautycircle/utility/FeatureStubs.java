/*
 * Answers feature checks with fixed values: each supported check returns false, and the two
 * actions return futures that have already failed, so callers must handle a false answer or a
 * failed future.
 */
package com.torletro.beautycircle.utility;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.PromisedTask;

import java.util.List;

public class FeatureStubs {
    public static boolean isPointSystemSupported() {
        return false;
    }

    public static boolean isLiveSupported() {
        return false;
    }

    public static ListenableFuture<Boolean> joinPointSystem() {
        return Futures.immediateFailedFuture(new RuntimeException("not support point system !"));
    }

    public static ListenableFuture<Boolean> startLive() {
        return Futures.immediateFailedFuture(new RuntimeException("not support Live !"));
    }

    public static boolean isSharingSupported() {
        return false;
    }

    /**
     * Once started, the task produces null rather than a list, so code that reads its result must
     * allow for null.
     */
    public static PromisedTask<?, ?, List<Long>> loadTagIds() {
        return new PromisedTask<Void, Void, List<Long>>() {
            @Override
            protected List<Long> run(Void param) {
                return null;
            }
        };
    }
}
