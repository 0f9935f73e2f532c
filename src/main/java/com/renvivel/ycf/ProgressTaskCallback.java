package com.renvivel.ycf;

/** Callback for the outcome and progress of an asynchronous call. */
public interface ProgressTaskCallback<T_Result, T_Error, T_Cancel, T_Progress>
{
    /**
     * Receives the final result; onProgress reports progress before it.
     */
    void onResult(T_Result result);

    void onError(T_Error errorObject);

    void onCancel(T_Cancel extraInfo);

    void onProgress(T_Progress progress);
}
