/*
 * Keeps one process-wide holder of the host Application; getApplication returns null until init
 * has been called.
 */
package com.torletro.you;

import android.app.Application;

/**
 * Holds the host application for the module's services.
 */
public class AppHelper {
    private static final AppHelper instance = new AppHelper();
    private Application application;

    public static AppHelper getInstance() {
        return instance;
    }

    public void init(Application app) {
        application = app;
    }

    public Application getApplication() {
        return application;
    }
}
