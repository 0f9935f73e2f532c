/*
 * Reads and writes rows of the TemplateMetadataCache table, keyed by the Tid column, mapping each
 * row's JsonString and IsNew columns to and from StickerRecord. The constructor fetches the read
 * and write handles once, and every instance method goes through them. The instance methods catch
 * exceptions, log them, and report failure as null or false instead of throwing. insert first
 * calls queryByTemplateId so an existing row is returned rather than duplicated. updateIsNewForIds
 * is static, works on a database handle supplied by the caller, and, like deleteAll, runs its
 * writes inside one transaction.
 */
package com.renvivel.ycf.database.more.template;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Joiner;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.DatabaseContract.TemplateMetadataCache;
import com.renvivel.ycf.funcamdatabase.FunCamDatabase;
import com.pf.common.utility.Log;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;

public final class TemplateMetadataDao {
    private static final String TAG = "TemplateMetadataDao";

    private final SQLiteDatabase readDb;
    private final SQLiteDatabase writeDb;

    public TemplateMetadataDao() {
        readDb = MoreDatabaseProvider.getMoreReadableDb();
        writeDb = MoreDatabaseProvider.getMoreWritableDb();
    }

    /**
     * Returns the first matching row as a StickerRecord, or null when the cursor is null, no row
     * matches, a column is missing, or anything throws, such as a JSONException from malformed
     * JSON text. The last query argument is the row limit.
     */
    public StickerRecord queryByTemplateId(long templateId) {
        Cursor cursor = null;
        try {
            cursor = readDb.query("TemplateMetadataCache",
                    TemplateMetadataCache.getColumns(),
                    "Tid=?",
                    new String[]{
                            String.valueOf(templateId)
                    },
                    null,
                    null,
                    null,
                    DatabaseProvider.oneString);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int jsonStringColId = cursor.getColumnIndex("JsonString");
                    int isNewColId = cursor.getColumnIndex("IsNew");
                    if (jsonStringColId >= 0 && isNewColId >= 0) {
                        String jsonString = cursor.getString(jsonStringColId);
                        // IsNew is held as an integer, and any positive value counts as true.
                        boolean isNew = (cursor.getInt(isNewColId) > 0);

                        return new StickerRecord(new JSONObject(jsonString), isNew);

                    } else {
                        Log.e(TAG, "cursor.getColumnIndex() returned negative number");
                    }
                } else {
                    Log.d(TAG, "Failure of cursor.moveToFirst().");
                }
            } else {
                Log.e(TAG, "Failed to query: cursor is null");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.getMessage());

        } finally {
            // The finally block also runs after the return in the success branch, so the cursor is
            // closed only after the record has been built from it.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public StickerRecord insert(StickerRecord record) {
        // On a duplicate Tid, the existing stored record is returned instead of the argument. A
        // caller can tell whether its own record was stored only by comparing identity.
        final StickerRecord existRec = queryByTemplateId(record.getTemplateId());
        if (existRec != null) {
            Log.e(TAG, Joiner.on("")
                    .useForNull("null")
                    .join(Arrays.asList("[insert] ",
                            "Failed to insert: ",
                            record.getTemplateId(),
                            " because already exist: ",
                            existRec)));
            return existRec;
        }

        final ContentValues values = record.toContentValues();

        try {
            // SQLiteDatabase.insert reports errors by returning -1 rather than throwing, so the id
            // check below is needed alongside the catch.
            final long id = writeDb.insert("TemplateMetadataCache", null, values);
            if (id < 0) {
                Log.e(TAG, Joiner.on("")
                        .useForNull("null")
                        .join(Arrays.asList("[insert] ",
                                "db.insert id: ",
                                id)));
                return null;
            } else {
                // Successful insertion
                return record;
            }

        } catch (Exception ex) {
            Log.e(TAG, Joiner.on("")
                    .useForNull("null")
                    .join(Arrays.asList("[insert] ",
                            "db.insert exception: ",
                            ex.getMessage())));
            return null;
        }
    }

    public boolean updateIsNew(final StickerRecord rec, boolean isNew) {
        try {
            final ContentValues values = new ContentValues();
            // The boolean is written as 1 or 0, which the positive check in queryByTemplateId
            // reads back as true or false.
            values.put("IsNew", isNew);

            final long nid = rec.getTemplateId();
            int rowsAffected = writeDb.update("TemplateMetadataCache", values,
                    "Tid=?",
                    new String[]{
                            String.valueOf(nid)
                    });
            // Zero rows means no row has this Tid. Any count other than one is reported as
            // failure, and the in-memory flag is then left unchanged, even if rows were written.
            if (rowsAffected != 1) {
                Log.e(TAG, Joiner.on("")
                        .useForNull("null")
                        .join(Arrays.asList("[updateIsNew] ",
                                "update nid: ",
                                nid,
                                ", rowsAffected != 1, rowsAffected: ",
                                rowsAffected)));
                return false;

            } else {
                // Successful update
                rec.setNew(isNew);
                return true;
            }

        } catch (Exception ex) {
            Log.e(TAG, Joiner.on("")
                    .useForNull("null")
                    .join(Arrays.asList("[updateIsNew] ",
                            "db.update exception: ",
                            ex.getMessage())));
            return false;
        }
    }

    /**
     * Returns false only when something throws. endTransaction then runs without a success mark
     * and rolls back every update. Ids with no matching row change nothing and are only logged. An
     * empty collection commits nothing and returns true.
     */
    public static boolean updateIsNewForIds(SQLiteDatabase db, Collection<Long> ids, boolean isNew) {
        db.beginTransaction();
        try {
            final ContentValues values = new ContentValues();
            values.put("IsNew", isNew);
            int rowsAffected;
            for (Long id : ids) {
                rowsAffected = db.update(
                        "TemplateMetadataCache",
                        values,
                        "Tid=?",
                        new String[]{
                                String.valueOf(id)
                        });
                Log.d(TAG, "update table=TemplateMetadataCache, column=IsNew, isNew=" + isNew + ", rowsAffected=" + rowsAffected);
            }

            // The success mark is reached only after every id is processed, so endTransaction
            // commits all updates together or none.
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            Log.d(TAG, "updateIsNew", e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public boolean updateJsonString(StickerRecord srecord) {
        try {
            // Only the columns that toJsonStringContentValues puts are overwritten. Other columns
            // of the row keep their values.
            final ContentValues values = srecord.toJsonStringContentValues();
            final long nid = srecord.getTemplateId();
            int rowsAffected = writeDb.update("TemplateMetadataCache", values,
                    "Tid=?",
                    new String[]{
                            String.valueOf(nid)
                    });
            // As in updateIsNew, exactly one affected row counts as success. A missing Tid returns
            // false.
            if (rowsAffected != 1) {
                Log.e(TAG, Joiner.on("")
                        .useForNull("null")
                        .join(Arrays.asList("[updateJSONString] ",
                                "update nid: ",
                                nid,
                                ", rowsAffected != 1, rowsAffected: ",
                                rowsAffected)));
                return false;

            } else {
                // Successful update
                return true;
            }

        } catch (Exception ex) {
            Log.e(TAG, Joiner.on("")
                    .useForNull("null")
                    .join(Arrays.asList("[updateJSONString] ",
                            "db.update exception: ",
                            ex.getMessage())));
            return false;
        }
    }

    public boolean deleteAll() {
        final SQLiteDatabase db = writeDb;
        db.beginTransaction();
        try {
            // A throw from the delete skips the success mark, so endTransaction rolls it back and
            // the method returns false.
            FunCamDatabase.deleteAll(db, "TemplateMetadataCache");
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            Log.d(TAG, "deleteAll failed!!!", e);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }
}
