/*
 * Reports how a ViewEngine.requestImage task ends; only onComplete and onCancel must be written,
 * while onStart and onError do nothing unless overridden.
 */
package com.renvivel.ycf.kernelctrl.viewengine;

/** Hears how a ViewEngine.requestImage task ends. */
public interface ViewEngineListener {
    default void onStart(String taskId, Object callerContext) {
    }

    void onComplete(ViewEngineResult result, Object callerContext);

    void onCancel(ViewEngine.TaskCancelType cancelType, String taskId, Object callerContext);

    default void onError(String message, Object callerContext) {
    }
}
