/*
 * Abstract unzipped metadata that adds a fixed integer index, set at construction and exposed
 * read-only, to the file and version kept by its base class.
 */
package com.renvivel.ycf.database.more.unzipped;

import java.io.File;

public abstract class IndexedUnzippedMetadata extends UnzippedMetadata {

    protected final int index;

    public IndexedUnzippedMetadata(File file, double version, int index) {
        super(file, version);
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
