/*
 * Holds one TemplateFileInfo row in final fields (ids, stamp, unzipped metadata, category and
 * collage settings) and turns it back into ContentValues for writing. The column names set in
 * toContentValues are the ones queryTemplates in TemplateCategoryDao reads from TemplateFileInfo.
 */
package com.renvivel.ycf.database.more.template;

import android.content.ContentValues;

import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.CollageLayoutType;
import com.renvivel.ycf.database.more.types.CollageType;
import com.renvivel.ycf.database.more.unzipped.UnzippedMetadata;

public class TemplateRecord {
    private final long tid;
    private final long stamp;
    private final String guid;
    private final UnzippedMetadata metadata;
    private final CategoryWeight category;
    private final CollageType collageType;
    private final CollageLayoutType collageLayout;

    public TemplateRecord(long tid, long stamp, UnzippedMetadata metadata, CategoryWeight category, CollageType collageType, CollageLayoutType collageLayout, String guid) {
        this.tid = tid;
        this.stamp = stamp;
        this.metadata = metadata;
        this.category = category;
        this.collageType = collageType;
        this.collageLayout = collageLayout;
        this.guid = guid;
    }

    public long getTid() {
        return tid;
    }

    public long getStamp() {
        return stamp;
    }

    public String getGuid() {
        return guid;
    }

    public UnzippedMetadata getMetadata() {
        return metadata;
    }

    @Deprecated
    public String getFolderPath() {
        // The path is derived from the metadata's file rather than stored, so a null metadata
        // makes this throw.
        return metadata.getFile().getAbsolutePath();
    }

    public CategoryWeight getCategory() {
        return category;
    }

    public CategoryType getCategoryType() {
        // Delegates to the CategoryWeight, so a null category makes this throw.
        return category.getCategory();
    }

    public CollageType getCollageType() {
        return collageType;
    }

    public CollageLayoutType getCollageLayout() {
        return collageLayout;
    }

    protected ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("Tid", Long.valueOf(getTid()));
        values.put("Guid", getGuid());
        values.put("Stamp", Long.valueOf(getStamp()));
        values.put("FolderPath", getFolderPath());
        // TemplateType stores category.describe(), which queryTemplates reads back through
        // CategoryWeight.parse.
        values.put("TemplateType", getCategory().describe());
        values.put("CollageType", getCollageType().toString());
        values.put("CollageLayout", getCollageLayout().toString());

        // The metadata writes its own columns into the same values last, so any key it shares with
        // the ones above replaces them.
        metadata.bindContentValues(values);
        return values;
    }
}
