/*
 * Describes an unzipped bubble template folder, mapping each FileType to a File: FOLDER to the
 * folder itself and XML to template.xml inside it.
 */
package com.renvivel.ycf.database.more.unzipped;

import android.content.ContentValues;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

public final class UnzippedBubbleMetadata extends UnzippedMetadata
{
    private final Map<FileType, File> fileMap = new EnumMap<>(FileType.class);

    public enum FileType
    {
        XML,
        FOLDER
    }

    public UnzippedBubbleMetadata(final String bubblePath, final double version)
    {
        super(new File(bubblePath), version);

        fileMap.put(FileType.FOLDER, new File(bubblePath));
        // getFile() works here because the super constructor has already stored the folder.
        fileMap.put(FileType.XML, new File(getFile(), "template.xml"));
    }

    public File getFileForType(final FileType type)
    {
        return fileMap.get(type);
    }

    /**
     * Binds nothing, so the given values are left unchanged.
     */
    @Override
    public void bindContentValues(final ContentValues values)
    {
    }
}
