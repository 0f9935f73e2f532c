/*
 * Describes each table as its columns and builds the CREATE TABLE statement from them once, at
 * construction. CacheTable adds a field for each of its columns and turns a Cache model into
 * ContentValues for a row. CACHE is the one instance the code creates.
 */
package com.pf.common.database;

import android.content.ContentValues;

import com.renvivel.model.Cache;

/**
 * The schema of the common database (pfcommon.sqlite).
 */
public final class Contract {
    private Contract() {
    }

    public static final class Column {
        public final String name;
        /**
         * The SQL type plus any column constraint, pasted into the create statement unchanged.
         */
        final String type;

        Column(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }

    public abstract static class TABLE {
        public final String TABLE_NAME;
        public final String CREATE_TABLE_COMMAND;
        private final Column[] columns;

        TABLE(String tableName, String constraints, Column... columns) {
            this.TABLE_NAME = tableName;
            this.columns = columns;
            // IF NOT EXISTS lets the statement run on every open without failing when the table is
            // already there.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
            for (Column column : columns) {
                // Every column ends with a comma, so a constraints string must follow. The cache
                // table gives "(id TEXT NOT NULL, lastModified INTEGER, type TEXT, data TEXT,
                // PRIMARY KEY (id));".
                sql.append(column.name).append(' ').append(column.type).append(", ");
            }
            this.CREATE_TABLE_COMMAND = sql.append(constraints).append(");").toString();
        }

        /**
         * Returns the names in declaration order, in a new array on each call, for use as a query
         * projection.
         */
        public String[] columns() {
            String[] names = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                names[i] = columns[i].name;
            }
            return names;
        }
    }

    /**
     * One row per cached entry, keyed by its id (for a request, its built URL).
     */
    public static final class CacheTable extends TABLE {
        public final Column id;
        public final Column lastModified;
        public final Column type;
        public final Column data;

        private CacheTable(Column id, Column lastModified, Column type, Column data) {
            // With id as the primary key, a second row with the same id conflicts with the first.
            super("Cache", "PRIMARY KEY (" + id.name + ")", id, lastModified, type, data);
            this.id = id;
            this.lastModified = lastModified;
            this.type = type;
            this.data = data;
        }

        /**
         * lastModified is stored as epoch milliseconds.
         */
        public ContentValues toContentValues(Cache cache) {
            ContentValues values = new ContentValues();
            values.put(id.name, cache.id);
            // A missing date is stored as the current time, so the row never lacks an age.
            values.put(lastModified.name, cache.lastModified != null ? cache.lastModified.getTime() : System.currentTimeMillis());
            values.put(type.name, cache.type);
            values.put(data.name, cache.data);
            return values;
        }
    }

    public static final CacheTable CACHE = new CacheTable(
            new Column("id", "TEXT NOT NULL"),
            new Column("lastModified", "INTEGER"),
            new Column("type", "TEXT"),
            new Column("data", "TEXT"));
}
