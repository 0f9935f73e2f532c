/*
 * Resolves the fixed file names of an unzipped effect template inside the given base folder:
 * thumbnail.jpg, preset.pdadj, Vibrance.png and HSL.png. Each is keyed by FileType in a map that
 * subclasses can reach; the version is only stored, and no content values are bound.
 */
package com.renvivel.ycf.database.more.unzipped;

import android.content.ContentValues;

import java.io.File;
import java.util.HashMap;

public class UnzippedEffectMetadata extends UnzippedMetadata {

    public enum FileType {
        THUMBNAIL,
        PDADJ,
        VIBRANCE,
        HSL,
    }

    protected final HashMap<FileType, File> fileMap = new HashMap<>();

    public UnzippedEffectMetadata(final String basePath, final double version) {
        super(new File(basePath), version);
        fileMap.put(FileType.THUMBNAIL, new File(getFile(), "thumbnail.jpg"));
        fileMap.put(FileType.PDADJ, new File(getFile(), "preset.pdadj"));
        fileMap.put(FileType.VIBRANCE, new File(getFile(), "Vibrance.png"));
        fileMap.put(FileType.HSL, new File(getFile(), "HSL.png"));
    }

    @Override
    public void bindContentValues(final ContentValues values) {
    }
}
