/*
 * Reads and writes the TemplateFileCategoryInfo rows that link each template Tid to a category and
 * its parent, and joins them with TemplateFileInfo to build CollageFrameTemplate objects. Both
 * handles are taken from MoreDatabaseProvider when the object is built; queries use the readable
 * one, while deletes and inserts use the writable one. queryTemplates and findCategoryIds both
 * leave out the same fixed list of category ids. The query and update methods log errors instead
 * of throwing, and fall back to an empty or partial list, a (-1, -1) FrameRef, or false.
 */
package com.renvivel.ycf.database.more.template;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Joiner;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.types.CollageLayoutType;
import com.renvivel.ycf.database.more.types.CollageType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.database.more.unzipped.UnzippedMetadata;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class TemplateCategoryDao {

    private static final String TAG = "BC_LOG";

    /**
     * Category ids left out of every query in this class; both queries turn them into a NOT IN
     * list such as "(7420029, 7420030)".
     */
    private static final long[] excludedCategoryIds = new long[] {
            7420029L,
            7420030L
    };

    private final SQLiteDatabase readableDb;
    private final SQLiteDatabase writableDb;

    /**
     * Handles are fetched once here and kept for the life of the object; only the writable one is
     * later checked by isReady.
     */
    public TemplateCategoryDao() {
        readableDb = MoreDatabaseProvider.getMoreReadableDb();
        writableDb = MoreDatabaseProvider.getMoreWritableDb();
    }

    /**
     * True only when the writable handle exists and is open; the readable handle used by the
     * queries is not checked.
     */
    public boolean isReady() {
        return writableDb != null && writableDb.isOpen();
    }

    /**
     * Returns one CollageFrameTemplate per matching (template, category) row, so a template filed
     * under two categories appears twice with different FrameRefs. Order is Stamp ascending, then
     * CategoryId descending.
     */
    public ArrayList<CollageFrameTemplate> queryTemplates(TemplateQuery query) {
        ArrayList<CollageFrameTemplate> result = new ArrayList<>();
        Cursor cursor = null;

        try {
            String whereClause;
            String[] whereArgs;
            // CollageType NONE acts as a wildcard: the CollageType condition is dropped, and only
            // the category prefix and the layout filter rows. The category is matched with LIKE
            // plus a trailing "%", so any TemplateType value that begins with the category string
            // matches.
            if (query.getCollageType() != CollageType.NONE) {
                whereClause = "TemplateType LIKE ? AND CollageType=? AND CollageLayout=? ";
                whereArgs = new String[] {
                        query.getCategoryType().toString() + "%",
                        query.getCollageType().toString(),
                        query.getLayoutType().toString()
                };
            } else {
                whereClause = "TemplateType LIKE ? AND CollageLayout=? ";
                whereArgs = new String[] {
                        query.getCategoryType().toString() + "%",
                        query.getLayoutType().toString()
                };
            }

            // The ids are appended as literals because they are fixed longs; with the two current
            // ids this yields " AND B.CategoryId NOT IN (7420029, 7420030) ".
            String excludeClause = " AND B.CategoryId NOT IN (";
            for (int i = 0; i < excludedCategoryIds.length; ++i) {
                excludeClause += excludedCategoryIds[i];
                if (i != excludedCategoryIds.length - 1) {
                    excludeClause += ", ";
                }
            }
            excludeClause += ") ";

            final String sql = "SELECT A.*, B.* " +
                    "FROM TemplateFileInfo AS A, TemplateFileCategoryInfo AS B " +
                    "WHERE A.Tid = B.Tid AND " + whereClause + excludeClause +
                    "ORDER BY A.Stamp, B.CategoryId DESC ";

            // Bound arguments fill the ? placeholders in order, so whereArgs must match the chosen
            // whereClause: three values with a collage type, two without.
            cursor = readableDb.rawQuery(sql, whereArgs);
            if (cursor == null) {
                Log.e(TAG, "Failed to query: cursor is null");
                return result;
            }

            // A query with no matching rows also lands here and yields an empty list, logged as an
            // error.
            if (!cursor.moveToFirst()) {
                Log.e(TAG, "Failure of cursor.moveToFirst().");
                return result;
            }
            do {
                int Tid_if;                     // TemplateFileInfo.Tid
                int Guid_if;                    // TemplateFileInfo.Guid
                int Stamp_if;                   // TemplateFileInfo.Stamp
                int FolderPath_if;              // TemplateFileInfo.FolderPath
                int TemplateType_if;            // TemplateFileInfo.TemplateType
                int CollageType_if;             // TemplateFileInfo.CollageType
                int CollageLayout_if;           // TemplateFileInfo.CollageLayout
                int CategoryId_fci;             // TemplateFileCategoryInfo.CategoryId
                int ParentCategoryId_fci;       // TemplateFileCategoryInfo.ParentCategoryId

                // Both tables have a Tid column; whichever one getColumnIndex picks holds the same
                // value because of the A.Tid = B.Tid join. Indexes are looked up again for every
                // row.
                Tid_if            = cursor.getColumnIndex("Tid");
                Guid_if           = cursor.getColumnIndex("Guid");
                Stamp_if          = cursor.getColumnIndex("Stamp");
                FolderPath_if     = cursor.getColumnIndex("FolderPath");
                TemplateType_if   = cursor.getColumnIndex("TemplateType");
                CollageType_if    = cursor.getColumnIndex("CollageType");
                CollageLayout_if  = cursor.getColumnIndex("CollageLayout");
                CategoryId_fci    = cursor.getColumnIndex("CategoryId");
                ParentCategoryId_fci = cursor.getColumnIndex("ParentCategoryId");

                if (Tid_if < 0 ||
                        Guid_if < 0 ||
                        Stamp_if < 0 ||
                        FolderPath_if < 0 ||
                        TemplateType_if < 0 ||
                        CollageType_if < 0 ||
                        CollageLayout_if < 0 ||
                        CategoryId_fci < 0 ||
                        ParentCategoryId_fci < 0)
                {
                    Log.e(TAG, "cursor.getColumnIndex() returned negative number");
                    // In a do-while, continue jumps to the moveToNext() condition, so a bad row is
                    // skipped and the loop goes on.
                    continue;
                }

                long tid = cursor.getLong(Tid_if);
                String guid = cursor.getString(Guid_if);
                long stamp = cursor.getLong(Stamp_if);
                String folderPath = cursor.getString(FolderPath_if);
                CategoryWeight categoryWeight = CategoryWeight.parse(cursor.getString(TemplateType_if));
                // valueOf throws on a stored name that is not a constant of the enum; the catch
                // below then returns the rows gathered before it.
                CollageType collageType = CollageType.valueOf(cursor.getString(CollageType_if));
                CollageLayoutType collageLayoutType = CollageLayoutType.valueOf(cursor.getString(CollageLayout_if));

                long categoryId = cursor.getLong(CategoryId_fci);
                long parentCategoryId = cursor.getLong(ParentCategoryId_fci);

                // TemplateFileInfoDao reads the remaining metadata columns from the same cursor
                // row; a null result drops only this row.
                UnzippedMetadata metadata = TemplateFileInfoDao.createUnzippedMetadata(cursor, folderPath, categoryWeight, collageType);
                if (metadata == null) {
                    Log.e(TAG, "getUnzippedMetadata() failed");
                    continue;
                }

                CollageFrameTemplate templateInfo = new CollageFrameTemplate(
                        tid, stamp, metadata, categoryWeight, collageType, collageLayoutType,
                        new CollageFrameTemplate.FrameRef(categoryId, parentCategoryId), guid);
                result.add(templateInfo);
            } while (cursor.moveToNext());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;

    }

    /**
     *  Delete all of the categories of templates.
     *
     *  @return If true, delete success.
     */
    public boolean deleteAll() {
        boolean success = false;

        try {
            // An empty where clause means no WHERE is applied, so every row of the category table
            // is removed while TemplateFileInfo is untouched. The returned count is never
            // negative, so success stays false only when delete throws.
            int rowsAffected = writableDb.delete("TemplateFileCategoryInfo", "", new String[] {});
            if (rowsAffected >= 0) {
                success = true;
            }
        } catch (Exception e) {
            Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(
                    "[deleteAll]",
                    "exception: ", e.getMessage()
            )));
        }

        return success;
    }

    /**
     * Insert the categories into database with templates.
     *
     * @param categories key is the template ID, the value is the all categories of the template.
     * @return If succeed, true is returned.
     */
    public boolean insertCategories(TreeMap<Long, ArrayList<CollageFrameTemplate.FrameRef>> categories) {
        if (categories == null) {
            return false;
        }

        // All inserts run in one transaction. endTransaction in the finally block commits only if
        // setTransactionSuccessful was reached, so an exception on any template rolls back the
        // rows of every template in the map. An empty map commits nothing and returns true.
        writableDb.beginTransaction();
        try {
            if (categories.size() > 0) {
                for (Map.Entry<Long, ArrayList<CollageFrameTemplate.FrameRef>> entry : categories.entrySet()) {
                    Long templateId = entry.getKey();
                    ArrayList<CollageFrameTemplate.FrameRef> frames = entry.getValue();

                    int catSize = frames.size();
                    int catLastIndex = catSize - 1;
                    // Builds one multi-row statement per template; for example, Tid 5 with frames
                    // (10, 1) and (11, 1) gives "INSERT OR IGNORE INTO TemplateFileCategoryInfo
                    // VALUES (5, 10, 1), (5, 11, 1)". The values have no column list, so they must
                    // match the table's declared column order. OR IGNORE skips a row that breaks a
                    // constraint instead of failing the statement.
                    String sql = "INSERT OR IGNORE INTO TemplateFileCategoryInfo VALUES ";
                    for (int i = 0; i < catSize; ++i) {
                        CollageFrameTemplate.FrameRef f = frames.get(i);

                        String sqlValues = "(" + templateId + ", " + f.categoryId + ", " + f.parentId + ")";
                        sql += sqlValues;
                        if (i != catLastIndex) {
                            sql += ", ";
                        }
                    }
                    writableDb.execSQL(sql);
                }
            }

            writableDb.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList(
                    "[insert]",
                    "exception: ", e.getMessage()
            )));
            // Returning here still runs the finally block, which ends the transaction without the
            // success mark and so rolls it back.
            return false;
        } finally {
            writableDb.endTransaction();
        }
        return true;
    }


    /*
     * This method returns a CollageFrameTemplate.FrameRef with the categoryIds of the template.
     */
    public CollageFrameTemplate.FrameRef findCategoryIds(long tid) {
        // This (-1, -1) FrameRef is returned whenever no row is found, a column is missing, or the
        // query throws.
        CollageFrameTemplate.FrameRef frame = new CollageFrameTemplate.FrameRef(-1L, -1L);
        Cursor cursor = null;
        try {
            String sql = "SELECT * FROM TemplateFileCategoryInfo WHERE Tid=" + tid + " ";

            // Excludes some categories.
            String excludeClause = "AND CategoryId NOT IN (";
            for (int i = 0; i < excludedCategoryIds.length; ++i) {
                excludeClause += excludedCategoryIds[i];
                if (i != excludedCategoryIds.length - 1) {
                    excludeClause += ", ";
                }
            }
            excludeClause += ") ";

            // tid is a long concatenated straight into the SQL, so no bound arguments are needed.
            // There is no ORDER BY, so when the template has several non-excluded categories,
            // SQLite chooses which row LIMIT 1 returns.
            cursor = readableDb.rawQuery(sql + excludeClause + "LIMIT 1", null);

            if (cursor == null) {
                Log.e(TAG, "Failed to query: cursor is null");
                return frame;
            }

            if (!cursor.moveToFirst()) {
                // No row, for an unknown tid or one with only excluded categories, is logged at
                // debug level, unlike the error log in queryTemplates.
                Log.d(TAG, "Failure of cursor.moveToFirst().");
                return frame;
            }

            int CategoryId_fci;             // TemplateFileCategoryInfo.CategoryId
            int ParentCategoryId_fci;       // TemplateFileCategoryInfo.ParentCategoryId

            CategoryId_fci = cursor.getColumnIndex("CategoryId");
            ParentCategoryId_fci = cursor.getColumnIndex("ParentCategoryId");

            if (CategoryId_fci < 0 ||
                    ParentCategoryId_fci < 0)
            {
                Log.e(TAG, "cursor.getColumnIndex() returned negative number");
                return frame;
            }

            long categoryId = cursor.getLong(CategoryId_fci);
            long parentCategoryId = cursor.getLong(ParentCategoryId_fci);
            frame = new CollageFrameTemplate.FrameRef(categoryId, parentCategoryId);
        } catch (Exception e) {
            e.printStackTrace();
            // Ignore the exception.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return frame;
    }
}
