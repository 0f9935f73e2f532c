/*
 * Exposes the shared ContentDatabase instance as a static field on an enum that has no constants
 * and cannot be instantiated.
 */
package com.renvivel.ycf.pages.libraryview;

import com.renvivel.ycf.database.ContentDatabase;

public enum ContentGridView {
    ;

    public static final ContentDatabase database = ContentDatabase.INSTANCE;
}
