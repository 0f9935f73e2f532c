/*
 * Base for unzipped template descriptions that holds the template's root File and numeric version,
 * both fixed at construction. Each concrete subclass must define bindContentValues to write its
 * fields into Android ContentValues.
 */
package com.renvivel.ycf.database.more.unzipped;

import android.content.ContentValues;

import java.io.File;

public abstract class UnzippedMetadata {

    protected final File file;
    protected final double version;

    public UnzippedMetadata(final File file, final double version) {
        this.file = file;
        this.version = version;
    }

    public File getFile() {
        return file;
    }

    public double getVersion() {
        return version;
    }

    public abstract void bindContentValues(final ContentValues values);
}
