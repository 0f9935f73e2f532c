/*
 * Records an unzipped ImageChef template folder and resolves its single file, catalog.plist, under
 * the PLIST key of a map that subclasses can read. The base class stores the version, and nothing
 * is bound to content values.
 */
package com.renvivel.ycf.database.more.unzipped;

import android.content.ContentValues;

import java.io.File;
import java.util.HashMap;

public class UnzippedImageChefMetadata extends UnzippedMetadata {

    public enum FileType {
        PLIST,
    }

    protected final HashMap<FileType, File> fileMap = new HashMap<>();

    public UnzippedImageChefMetadata(final String basePath, final double version) {
        super(new File(basePath), version);
        fileMap.put(FileType.PLIST, new File(getFile(), "catalog.plist"));
    }

    @Override
    public void bindContentValues(final ContentValues values) {
    }
}
