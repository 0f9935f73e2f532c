package com.renvivel.ycf.bootstrap;

import android.app.Application;

/**
 * Factory for a no-op application component.
 */
public final class AppComponents {
    /**
     * The application argument is unused; every call returns a new component.
     */
    public static Component create(Application app) {
        return new Component();
    }

    public static final class Component {
        private Component() {
        }

        // Does nothing.
        public void accept(Object o) {
        }
    }
}
