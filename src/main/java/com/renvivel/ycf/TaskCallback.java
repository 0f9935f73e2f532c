package com.renvivel.ycf;

/** Callback for the outcome of an asynchronous call. */
public interface TaskCallback<T_Result, T_Error, T_Cancel>
{
    /**
     * Receives the successful result of the call.
     */
    void onResult(T_Result result);

    void onError(T_Error error);

    void onCancel(T_Cancel error);
}
