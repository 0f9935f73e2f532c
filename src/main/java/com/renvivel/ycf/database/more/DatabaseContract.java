/*
 * Names the SQLite tables and columns of the "more" database so the helper and data-access code
 * share one spelling of each. Every table class implements BaseColumns, which supplies the _ID
 * column name. All but TemplateFileCategoryInfo offer getColumns, which builds a projection array
 * on the first call and returns that same array afterwards. TemplateFileInfo and
 * TemplateFileCategoryInfo also produce their own CREATE TABLE statement, while the other tables'
 * DDL is written out in MoreDatabaseHelper.
 */
package com.renvivel.ycf.database.more;

import android.provider.BaseColumns;

/**
 * The contract class is to define constants that are relevant
 * to the database structure, like TABLE_NAME, COLUMN_NAME, etc.
 */
public final class DatabaseContract {

    /**
     * The class represents a table to store template metadata.
     */
    public abstract static class TemplateMetadataCache implements BaseColumns {
        public static final String TABLE_NAME = "TemplateMetadataCache";
        public static final String TEMPLATE_TID = "Tid";
        public static final String TEMPLATE_JSONSTRING = "JsonString";
        public static final String TEMPLATE_ISNEW = "IsNew";
        /**
         * Filled lazily by getColumns and leaves out _ID, so a query with this projection returns
         * Tid, JsonString and IsNew in that order.
         */
        private static String[] cachedColumns;

        public static String[] getColumns() {
            // The first call builds the array and later calls hand back the same instance, so a
            // caller that writes into it changes what every later caller receives.
            if (cachedColumns != null) {
                return cachedColumns;
            }

            cachedColumns = new String[]{TEMPLATE_TID, TEMPLATE_JSONSTRING, TEMPLATE_ISNEW};
            return cachedColumns;
        }
    }

    /**
     * The class represents a table to store notice metadata.
     */
    public static final class NoticeCache implements BaseColumns {
        public static final String TABLE_NAME = "NoticeCache";
        public static final String NOTICE_INDEX = "Nindex";
        public static final String NOTICE_JSONSTRING = "JsonString";
        private static String[] cachedColumns;

        public static String[] getColumns() {
            if (cachedColumns != null) {
                return cachedColumns;
            }

            // The same lazy pattern applies here: index 0 is Nindex and index 1 is JsonString.
            cachedColumns = new String[]{NOTICE_INDEX, NOTICE_JSONSTRING};
            return cachedColumns;
        }
    }

    /**
     * This table is for storing information of SKUs.
     */
    public abstract static class SkuCache implements BaseColumns {
        public static final String TABLE_NAME = "SkuCache";
        public static final String SKU_ID = "Skuid";
        public static final String SKU_TYPE = "SkuType";
        public static final String SKU_START_DATE = "SkuStartDate";
        public static final String SKU_END_DATE = "SkuEndDate";
        public static final String SKU_JSONSTRING = "JsonString";
        public static final String SKU_EXTRA_DATA_1 = "Ext_1";
        public static final String SKU_EXTRA_DATA_2 = "Ext_2";
        private static String[] cachedColumns;

        public static String[] getColumns() {
            if (cachedColumns != null) {
                return cachedColumns;
            }

            // Column order here fixes cursor indexes: SKU_ID is index 0 and SKU_EXTRA_DATA_2 is
            // index 6, and _ID is not included.
            cachedColumns = new String[]{SKU_ID, SKU_TYPE, SKU_START_DATE, SKU_END_DATE, SKU_JSONSTRING, SKU_EXTRA_DATA_1, SKU_EXTRA_DATA_2};
            return cachedColumns;
        }
    }

    /**
     * The class represents a table to store template file information.
     */
    public abstract static class TemplateFileInfo implements BaseColumns {
        public static final String TABLE_NAME = "TemplateFileInfo";
        public static final String TEMPLATE_TID = "Tid";
        public static final String TEMPLATE_GUID = "Guid";
        public static final String TEMPLATE_STAMP = "Stamp";
        public static final String TEMPLATE_FOLDERPATH = "FolderPath";
        public static final String TEMPLATE_TYPE = "TemplateType";
        public static final String COLLAGE_TYPE = "CollageType";
        public static final String COLLAGE_LAYOUT = "CollageLayout";
        public static final String COLLAGE_SOURCE_AMOUNT = "CollageSourceAmount";
        private static String[] cachedColumns;

        /**
         * Builds the column list for CREATE TABLE. Guid defaults to an empty string, so rows
         * inserted without it still hold a value, matching the default that getAlterGuidSql gives
         * to rows that existed before the column was added.
         */
        private static String getColumnDefinitions() {
            return _ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                    "," + TEMPLATE_TID + " BIGINT" +
                    "," + TEMPLATE_GUID + " TEXT DEFAULT ''" +
                    "," + TEMPLATE_STAMP + " BIGINT" +
                    "," + TEMPLATE_FOLDERPATH + " TEXT" +
                    "," + TEMPLATE_TYPE + " TEXT" +
                    "," + COLLAGE_TYPE + " TEXT" +
                    "," + COLLAGE_LAYOUT + " TEXT" +
                    "," + COLLAGE_SOURCE_AMOUNT + " INT";
        }

        public static String getCreateTableSql() {
            // Wraps the definitions into "CREATE TABLE TemplateFileInfo (_id INTEGER PRIMARY KEY
            // AUTOINCREMENT,Tid BIGINT,...);", which the helper runs when it builds a fresh
            // database.
            return "CREATE TABLE " + TABLE_NAME + " (" + getColumnDefinitions() + ");";
        }

        public static String[] getColumns() {
            if (cachedColumns != null) {
                return cachedColumns;
            }

            cachedColumns = new String[]{TEMPLATE_TID, TEMPLATE_GUID, TEMPLATE_STAMP, TEMPLATE_FOLDERPATH, TEMPLATE_TYPE, COLLAGE_TYPE, COLLAGE_LAYOUT, COLLAGE_SOURCE_AMOUNT};
            return cachedColumns;
        }

        /**
         * Package-private and used by the version 1.7 upgrade step to add the Guid column to an
         * existing table; rows already present get '' for it.
         */
        static String getAlterGuidSql() {
            return "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + TEMPLATE_GUID + " TEXT DEFAULT ''";
        }
    }

    public static final class CategoryMetadata implements BaseColumns {
        public static final String TABLE_NAME = "CategoryMetadata";
        public static final String CATEGORY_ID = "Cid";
        public static final String CATEGORY_JSONSTRING = "JsonString";
        private static String[] cachedColumns;

        public static String[] getColumns() {
            if (cachedColumns != null) {
                return cachedColumns;
            }

            cachedColumns = new String[]{CATEGORY_ID, CATEGORY_JSONSTRING};
            return cachedColumns;
        }
    }

    /**
     * Has no _ID column even though it implements BaseColumns. Rows are keyed by the triple of
     * template id, category id and parent category id, so inserting the same triple twice breaks
     * the primary key constraint.
     */
    public abstract static class TemplateFileCategoryInfo implements BaseColumns {
        /* package */ static final String TABLE_NAME = "TemplateFileCategoryInfo";
        /* package */ static final String TEMPLATE_TID = "Tid";
        /* package */ static final String CATEGORY_ID = "CategoryId";
        /* package */ static final String PARENT_CATEGORY_ID = "ParentCategoryId";

        private static String getColumnDefinitions() {
            return TEMPLATE_TID + " BIGINT" + "," + CATEGORY_ID + " BIGINT" + "," + PARENT_CATEGORY_ID + " BIGINT" + "," + "PRIMARY KEY (" + TEMPLATE_TID + ", " + CATEGORY_ID + ", " + PARENT_CATEGORY_ID + ")";
        }

        /**
         * Run both by the fresh-database schema and by the version 1.5 upgrade step.
         */
        public static String getCreateTableSql() {
            return "CREATE TABLE " + TABLE_NAME + " (" + getColumnDefinitions() + ");";
        }
    }
}
