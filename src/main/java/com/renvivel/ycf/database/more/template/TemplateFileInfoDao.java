/*
 * Reads and writes rows of the TemplateFileInfo SQLite table, keyed by Tid, and rebuilds each row
 * as a TemplateRecord whose metadata object is chosen by the row's category and collage type.
 * Lookups by id (exists, findById) and by filtered position (count, getByIndex) use the same
 * selection shape, so an index given to getByIndex is only meaningful within the total that count
 * reports for the same query. insert goes through findById first, so an existing Tid is returned
 * rather than written twice. Failures are logged and turned into false, null or 0 instead of
 * thrown, except in getAllIds and saveStamp.
 */
package com.renvivel.ycf.database.more.template;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Joiner;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.DatabaseContract;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.CollageLayoutType;
import com.renvivel.ycf.database.more.types.CollageType;
import com.renvivel.ycf.database.more.types.OrderType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.database.more.unzipped.UnzippedBubbleMetadata;
import com.renvivel.ycf.database.more.unzipped.UnzippedCollageClassicMetadata;
import com.renvivel.ycf.database.more.unzipped.UnzippedCollageModernMetadata;
import com.renvivel.ycf.database.more.unzipped.UnzippedEffectMetadata;
import com.renvivel.ycf.database.more.unzipped.UnzippedFrameMetadata;
import com.renvivel.ycf.database.more.unzipped.UnzippedImageChefMetadata;
import com.renvivel.ycf.database.more.unzipped.UnzippedMetadata;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

public class TemplateFileInfoDao {
    /**
     * Both handles are fetched once, when the DAO is constructed, and reused by every query and
     * write below.
     */
    private final SQLiteDatabase readDb = MoreDatabaseProvider.getMoreReadableDb();
    private final SQLiteDatabase writeDb = MoreDatabaseProvider.getMoreWritableDb();

    /**
     * Reports whether any row has this Tid; only the presence of a row matters, so no column
     * values are read.
     */
    public boolean exists(long templateId) {
        String[] columns = {};
        String selection = "Tid=?";
        String[] selectionArgs = { String.valueOf(templateId) };
        String limit = DatabaseProvider.oneString;
        Cursor cursor = null;
        try {
            cursor = readDb.query("TemplateFileInfo", columns, selection, selectionArgs, null, null, null, limit);
            if (cursor == null) {
                Log.error("TemplateFileInfoDao", "Failed to query: cursor is null");
            } else {
                // A first row means at least one match; the cursor is still closed by the finally
                // block before the value is returned.
                if (cursor.moveToFirst())
                    return true;
                // No match is expected for new ids, so it is logged at debug level and falls
                // through to false.
                Log.debug("TemplateFileInfoDao", "Failure of cursor.moveToFirst().");
            }
        } catch (Exception e) {
            Log.error("TemplateFileInfoDao", "Exception: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return false;
    }

    /**
     * Returns the fully built record for the Tid, or null when there is no row, a column is
     * missing, a value fails to parse, or no metadata type fits.
     */
    public TemplateRecord findById(long templateId) {
        Cursor cursor = null;
        try {
            String[] columns = DatabaseContract.TemplateFileInfo.getColumns();
            String selection = "Tid=?";
            String[] selectionArgs = { String.valueOf(templateId) };
            String limit = DatabaseProvider.oneString;
            cursor = readDb.query("TemplateFileInfo", columns, selection, selectionArgs, null, null, null, limit);
            if (cursor == null) {
                Log.error("TemplateFileInfoDao", "Failed to query: cursor is null");
            } else {
                if (cursor.moveToFirst()) {
                    int columnIndex_guid = cursor.getColumnIndex("Guid");
                    int columnIndex_stamp = cursor.getColumnIndex("Stamp");
                    int columnIndex_folderPath = cursor.getColumnIndex("FolderPath");
                    int columnIndex_templateType = cursor.getColumnIndex("TemplateType");
                    int columnIndex_collageType = cursor.getColumnIndex("CollageType");
                    int columnIndex_collageLayout = cursor.getColumnIndex("CollageLayout");

                    // All six columns are required; Tid is not looked up because the caller's
                    // templateId is reused for the record.
                    if (columnIndex_guid < 0 || columnIndex_stamp < 0 || columnIndex_folderPath < 0 || columnIndex_templateType < 0 || columnIndex_collageType < 0 || columnIndex_collageLayout < 0) {
                        Log.error("TemplateFileInfoDao", "cursor.getColumnIndex() returned negative number");
                    } else {
                        String guid = cursor.getString(columnIndex_guid);
                        long stamp = cursor.getLong(columnIndex_stamp);
                        String folderPath = cursor.getString(columnIndex_folderPath);
                        // Any exception from parsing these three stored strings is caught below,
                        // so a malformed row yields null rather than a crash.
                        CategoryWeight templateType = CategoryWeight.parse(cursor.getString(columnIndex_templateType));
                        CollageType collageType = CollageType.valueOf(cursor.getString(columnIndex_collageType));
                        CollageLayoutType collageLayout = CollageLayoutType.valueOf(cursor.getString(columnIndex_collageLayout));

                        // The cursor is passed along because collage rows need an extra column,
                        // CollageSourceAmount, from this same row.
                        UnzippedMetadata unzippedMetadata = createUnzippedMetadata(cursor, folderPath, templateType, collageType);
                        if (unzippedMetadata == null)
                            Log.error("TemplateFileInfoDao", "getUnzippedMetadata() failed");
                        else
                            return new TemplateRecord(templateId, stamp, unzippedMetadata, templateType, collageType, collageLayout, guid);
                    }
                } else {
                    Log.debug("TemplateFileInfoDao", "Failure of cursor.moveToFirst().");
                }
            }
        } catch (Exception e) {
            Log.error("TemplateFileInfoDao", "Exception: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Returns the record that ends up stored: the argument on success, the already stored record
     * when the Tid exists, or null when the write fails.
     */
    public TemplateRecord insert(TemplateRecord templateRecord) {
        TemplateRecord orig = findById(templateRecord.getTid());
        if (orig == null) {
            ContentValues contentValues = templateRecord.toContentValues();
            try {
                long id = writeDb.insert("TemplateFileInfo", null, contentValues);
                // SQLiteDatabase.insert signals failure with -1 instead of throwing, so the row id
                // is checked as well as the catch block.
                if (id < 0) {
                    Log.error("TemplateFileInfoDao", Joiner.on("").useForNull("null").join(Arrays.asList("[insert] ", "db.insert id: ", id)));
                    templateRecord = null;
                }
            } catch (Exception e) {
                Log.error("TemplateFileInfoDao", Joiner.on("").useForNull("null").join(Arrays.asList("[insert] ", "db.insert exception: ", e.getMessage())));
                templateRecord = null;
            }
        } else {
            Log.error("TemplateFileInfoDao", Joiner.on("").useForNull("null").join(Arrays.asList("[insert] ", "Failed to insert: ", templateRecord.getTid(), " because already exist: ", orig)));
            // The existing row wins; the new record's values are not written, and the caller gets
            // back the stored version.
            templateRecord = orig;
        }
        return templateRecord;
    }

    public int countTemplates(TemplateQuery query) {
        return count(query);
    }

    public TemplateRecord getTemplate(TemplateQuery query, int index) {
        return getByIndex(query, index);
    }

    public TemplateRecord getTemplateById(long templateId) {
        return findById(templateId);
    }

    /**
     * Counts rows matching the query's filters; returns 0 both for no matches and for any failure,
     * so the two cannot be told apart.
     */
    public int count(TemplateQuery query) {
        Cursor cursor = null;
        try {
            String[] columns = { "COUNT(_id)" };
            // With CollageType.NONE the CollageType column is left unfiltered, so rows of any
            // collage type with the given category and layout are counted. TemplateType is matched
            // as a prefix: the stored string only has to start with the category's string form,
            // because of the trailing percent sign added below.
            String selection = query.getCollageType() != CollageType.NONE ? "TemplateType LIKE ? AND CollageType=? AND CollageLayout=?" : "TemplateType LIKE ? AND CollageLayout=?";
            // The argument order must follow the placeholders above: category prefix, then collage
            // type if present, then layout. These arguments must stay identical to those in
            // getByIndex or indexes and counts will disagree.
            String[] selectionArgs = query.getCollageType() != CollageType.NONE ? new String[]{ query.getCategoryType().toString() + "%", query.getCollageType().toString(), query.getLayoutType().toString() } : new String[]{ query.getCategoryType().toString() + "%", query.getLayoutType().toString() };
            cursor = readDb.query("TemplateFileInfo", columns, selection, selectionArgs, null, null, null, null);
            if (cursor == null) {
                Log.error("TemplateFileInfoDao", "Failed to query: cursor is null");
            } else {
                if (cursor.moveToFirst()) {
                    // The result column is named after the expression itself, so the lookup must
                    // use the exact same text as the projection.
                    int columnIndex = cursor.getColumnIndex("COUNT(_id)");
                    if (columnIndex < 0) {
                        Log.error("TemplateFileInfoDao", "cursor.getColumnIndex() returned negative number");
                    } else {
                        int count = cursor.getInt(columnIndex);
                        Log.info("TemplateFileInfoDao", Joiner.on("").useForNull("null").join(Arrays.asList("count: ", count)));
                        return count;
                    }
                } else {
                    Log.debug("TemplateFileInfoDao", "Failure of cursor.moveToFirst().");
                }
            }
        } catch (Exception e) {
            Log.error("TemplateFileInfoDao", "Exception: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    /**
     * Returns every stored Tid in ascending order; unlike the other reads, exceptions from the
     * query are not caught here.
     */
    public Collection<Long> getAllIds() {
        Collection<Long> allIds = new ArrayList<>();
        String[] columns = DatabaseContract.TemplateFileInfo.getColumns();
        Cursor cursor = readDb.query("TemplateFileInfo", columns, null, null, null, null, "Tid ASC", null);
        if (cursor == null) {
            Log.error("TemplateFileInfoDao", "Failed to query: cursor is null");
        } else if (!cursor.moveToFirst()) {
            // An empty table is logged and still returns the empty list.
            Log.error("TemplateFileInfoDao", "Failure of cursor.moveToFirst().");
            cursor.close();
        } else {
            do {
                final int idxTid = cursor.getColumnIndex("Tid");
                allIds.add(cursor.getLong(idxTid));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return allIds;
    }

    /**
     * Returns the record at a zero-based position among the rows matching the query, newest first;
     * null when the position is out of range or the row cannot be built.
     */
    public TemplateRecord getByIndex(TemplateQuery query, int index) {
        Cursor cursor = null;
        try {
            String[] columns = DatabaseContract.TemplateFileInfo.getColumns();
            // Same filter as in count, so positions here line up with the total that count returns
            // for the same query.
            String selection = query.getCollageType() != CollageType.NONE ? "TemplateType LIKE ? AND CollageType=? AND CollageLayout=?" : "TemplateType LIKE ? AND CollageLayout=?";
            String[] selectionArgs;
            if (query.getCollageType() != CollageType.NONE) {
                selectionArgs = new String[]{
                        query.getCategoryType().toString() + "%",
                        query.getCollageType() != CollageType.NONE ? query.getCollageType().toString() : null,
                        query.getLayoutType().toString()
                };
            } else {
                selectionArgs = new String[]{
                        query.getCategoryType().toString() + "%",
                        query.getLayoutType().toString()
                };
            }
            // Descending _id puts the row with the highest _id at index 0.
            String orderBy = "_id DESC";
            cursor = readDb.query("TemplateFileInfo", columns, selection, selectionArgs, null, null, orderBy, null);
            if (cursor == null) {
                Log.error("TemplateFileInfoDao", "Failed to query: cursor is null");
            } else {
                if (cursor.moveToFirst()) {
                    // move relative to the first row
                    if (!cursor.move(index)) {
                        // Reached when the index is negative or past the end; with 5 matching
                        // rows, index 4 reaches the last row but index 5 fails here.
                        Log.error("TemplateFileInfoDao", Joiner.on("").useForNull("null").join(Arrays.asList("Failure of cursor.move: ", index)));
                    } else {
                        final int idxTid = cursor.getColumnIndex("Tid");
                        final int idxGuid = cursor.getColumnIndex("Guid");
                        final int idxStamp = cursor.getColumnIndex("Stamp");
                        final int idxFolderPath = cursor.getColumnIndex("FolderPath");
                        final int idxTemplateType = cursor.getColumnIndex("TemplateType");
                        final int idxCollageType = cursor.getColumnIndex("CollageType");
                        final int idxCollageLayout = cursor.getColumnIndex("CollageLayout");

                        if (idxTid >= 0 && idxStamp >= 0 && idxFolderPath >= 0 && idxTemplateType >= 0 && idxCollageType >= 0 && idxCollageLayout >= 0) {
                            // Unlike findById, the Tid is read from the row, since the caller
                            // supplied only a position.
                            long id = cursor.getLong(idxTid);
                            String guid = cursor.getString(idxGuid);
                            long stamp = cursor.getLong(idxStamp);
                            String folderPath = cursor.getString(idxFolderPath);
                            CategoryWeight templateType = CategoryWeight.parse(cursor.getString(idxTemplateType));
                            CollageType collageType = CollageType.valueOf(cursor.getString(idxCollageType));
                            CollageLayoutType collageLayout = CollageLayoutType.valueOf(cursor.getString(idxCollageLayout));

                            UnzippedMetadata unzippedMetadata = createUnzippedMetadata(cursor, folderPath, templateType, collageType);
                            if (unzippedMetadata == null)
                                Log.error("TemplateFileInfoDao", "getUnzippedMetadata() failed");
                            else
                                return new TemplateRecord(id, stamp, unzippedMetadata, templateType, collageType, collageLayout, guid);
                        } else
                            Log.error("TemplateFileInfoDao", "cursor.getColumnIndex() returned negative number");
                    }
                } else {
                    Log.error("TemplateFileInfoDao", "Failure of cursor.moveToFirst().");
                }
            }
        } catch (Exception e) {
            Log.error("TemplateFileInfoDao", "Exception: " + e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Picks the metadata class from the category part of the parsed TemplateType, passing along
     * the folder path and the weight. The cursor must already be on the row being built, as it is
     * read only for collages. Returns null for an unknown category, a missing source-amount
     * column, or a collage type other than CLASSIC or MODERN, such as NONE.
     */
    public static UnzippedMetadata createUnzippedMetadata(Cursor cursor, String folderPath, CategoryWeight categoryWeight, CollageType collageType) {
        CategoryType categoryType = categoryWeight.getCategory();
        double weight = categoryWeight.getWeight();
        UnzippedMetadata unzippedMetadata = null;
        if (categoryType == CategoryType.EFFECTS)
            unzippedMetadata = new UnzippedEffectMetadata(folderPath, weight);
        else if (categoryType == CategoryType.FRAMES)
            unzippedMetadata = new UnzippedFrameMetadata(folderPath, weight);
        else if (categoryType == CategoryType.IMAGECHEFS)
            unzippedMetadata = new UnzippedImageChefMetadata(folderPath, weight);
        else if (categoryType == CategoryType.BUBBLETEXT)
            unzippedMetadata = new UnzippedBubbleMetadata(folderPath, weight);
        else if (categoryType == CategoryType.COLLAGES) {
            // Only collage metadata needs the number of source images, so only this branch touches
            // the cursor.
            int columnIndex = cursor.getColumnIndex("CollageSourceAmount");
            if (columnIndex < 0)
                Log.error("TemplateFileInfoDao", "cursor.getColumnIndex() returned negative number");
            else {
                int collageSourceAmount = cursor.getInt(columnIndex);
                if (collageType == CollageType.CLASSIC)
                    unzippedMetadata = new UnzippedCollageClassicMetadata(folderPath, weight, collageSourceAmount);
                else if (collageType == CollageType.MODERN)
                    unzippedMetadata = new UnzippedCollageModernMetadata(folderPath, weight, collageSourceAmount);
                else
                    Log.error("TemplateFileInfoDao", Joiner.on("").useForNull("null").join(Arrays.asList("templateType is not expected: ", categoryWeight)));
            }
        } else
            Log.error("TemplateFileInfoDao", Joiner.on("").useForNull("null").join(Arrays.asList("templateType is not expected: ", categoryWeight)));
        return unzippedMetadata;
    }

    /**
     * Records the current time in milliseconds as the stamp for this query's category, collage
     * type and layout. Only Download-ordered queries are accepted; any other order type throws
     * IllegalArgumentException.
     */
    public void saveStamp(TemplateQuery templateQuery) {
        OrderType orderType = templateQuery.getOrderType();
        if (orderType != OrderType.Download)
            throw new IllegalArgumentException("!OrderType.Download");
        long stamp = new Date().getTime();
        PreferenceHelper.setLong(buildStampKey(templateQuery), stamp);
    }

    /**
     * The key joins the query's category, collage type and layout with underscores, so each
     * combination keeps its own stamp; the order type is not part of the key.
     */
    private String buildStampKey(TemplateQuery query) {
        return "TemplateFileInfoDao_stamp_key_" + query.getCategoryType() + "_" + query.getCollageType() + "_" + query.getLayoutType();
    }

    /**
     * Returns true whenever the delete call does not throw, even if no row had this Tid, because
     * the affected-row count is not checked.
     */
    public boolean delete(long id) {
        try {
            writeDb.delete("TemplateFileInfo", "Tid=?", new String[] {String.valueOf(id)});
            return true;
        } catch (Exception e) {
            Log.error("TemplateFileInfoDao", "db.delete exception: "  + e.getMessage());
            return false;
        }
    }
}
