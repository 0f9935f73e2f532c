package com.renvivel.tracking;

/** Whether a browser tab session that the app opened is open now. */
public class TabSessionTracker {
    private static boolean open;

    public static void sessionOpen() {
        open = true;
    }

    public static void sessionClose() {
        open = false;
    }

    public static boolean isOpen() {
        return open;
    }
}
