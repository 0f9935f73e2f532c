package com.torletro.you.friends;

/**
 * Result and error callbacks of the chat server requests; both run on the main thread.
 */
public class FriendCallbacks {

    public interface ResultCallback<T> {
        void onResult(T result);
    }

    public interface ErrorCallback {
        void onError(String errMsg);
    }
}
