package com.pf.common.task.condition;

public final class Conditions {
    private Conditions() {
    }

    /**
     * Whether the owner of a pending piece of work (an activity, a fragment) is still there.
     */
    public interface AliveCondition {
        boolean isAlive();
    }
}
