/*
 * Manages the SQLite file holding the template data, at schema version 11100. When the file is new
 * it builds every table in one transaction. On every open it checks the built-in template version
 * and reparses the templates when that version has changed. While onOpen runs, the open database
 * is kept in a thread-local, so the overridden getters hand it back on that thread instead of
 * opening again. If recovery fails, a DBException is thrown; the getters catch it, delete the
 * files, reset the stored version and open once more. getDatabaseAsync opens the database on a
 * background pool once and caches the future.
 */
package com.renvivel.ycf.funcamdatabase;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.widget.Toast;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.renvivel.ycf.Globals;
import com.pf.common.io.IO;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;
import com.pf.common.utility.SneakyThrow;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class DatabaseOpenHelper extends SQLiteOpenHelper {
    /**
     * The path is relative to Environment.getDataDirectory(), and the package name is read once
     * when the class loads.
     */
    private static final String databaseDirectory = "data/" + Globals.getInstance().getPackageName() + "/databases/";
    /**
     * The file name is the same one the constructor gives to SQLiteOpenHelper, so
     * deleteTemplateFile removes the very database this helper opens.
     */
    private static final String templateDatabasePath = databaseDirectory + "template_ycf_3d.sqlite";
    /**
     * Because this value is fixed, recoverIfNeeded always takes the REPARSE_BUILTIN branch.
     */
    private static final RecoverType recoverType = RecoverType.REPARSE_BUILTIN;
    /**
     * Holds a value only while onOpen runs on the opening thread, and is cleared in its finally
     * block.
     */
    private final ThreadLocal<SQLiteDatabase> openDatabase = new ThreadLocal<>();
    /**
     * Read and written only inside the synchronized getDatabaseAsync.
     */
    private ListenableFutureTask<SQLiteDatabase> databaseFuture;
    /**
     * Each pair holds a target version and a step. onUpgrade applies the pairs in list order, not
     * sorted by version.
     */
    private final List<Pair<Integer, SchemaUpgrade>> upgradeSteps = new ArrayList<>();

    DatabaseOpenHelper(Context context) {
        // There is no cursor factory. SQLiteOpenHelper compares 11100 with the version stored in
        // the file to decide whether to call onCreate, onUpgrade or onDowngrade.
        super(context, "template_ycf_3d.sqlite", null, 11100);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Log.info("funCamDatabase.DatabaseOpenHelper", "Open database");
        super.onOpen(db);

        // Recovery code that asks this helper for a database on this thread now gets db. Without
        // this, it would re-enter SQLiteOpenHelper's open, which rejects recursive calls.
        openDatabase.set(db);

        try {
            recoverIfNeeded();
        } catch (Throwable ex) {
            Log.error("funCamDatabase.DatabaseOpenHelper", ex);
            // Any failure becomes a DataReconstructException. Building it queues a toast on the
            // main thread, and the getters catch it as a DBException and retry.
            throw new DataReconstructException();
        } finally {
            // Clearing the thread-local in finally means a failed open never leaves a stale
            // database behind for later calls on this thread.
            openDatabase.remove();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Removes a file named template_ycf.sqlite, together with its journal and WAL files, from
        // the same directory before the schema is built.
        deleteDatabaseFiles(new File(Environment.getDataDirectory(), databaseDirectory + "template_ycf.sqlite"));

        db.beginTransaction();
        try {
            Log.info("funCamDatabase.DatabaseOpenHelper", "creating schema");
            createSchema(db);

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // The exception is only logged. Because setTransactionSuccessful was skipped,
            // endTransaction rolls the schema changes back.
            Log.e("funCamDatabase.DatabaseOpenHelper", "Exception: " + ex.getMessage());
        } finally {
            Log.info("funCamDatabase.DatabaseOpenHelper", "end transaction");
            db.endTransaction();
        }
    }

    private static void createSchema(SQLiteDatabase db) {
        String sql;
        // ON CONFLICT REPLACE means inserting an existing (PatternGUID, PaletteGUID, Source)
        // triple deletes the old row and stores the new one.
        sql = "CREATE TABLE PatternPaletteInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "PatternGUID TEXT,PaletteGUID TEXT,Source TEXT,Type TEXT,ColorCount Integer,"
                + "ColorIntensities TEXT,Radius TEXT,HiddenIntensity TEXT, UNIQUE (PatternGUID, PaletteGUID, Source) ON CONFLICT REPLACE"
                + ");";
        db.execSQL(sql);

        sql = "CREATE TABLE PatternInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "GUID TEXT,PatternType TEXT,Name TEXT,ThumbPath TEXT,Source TEXT,SupportMode TEXT,"
                + "Version REAL,ColorImagePath TEXT,ToolImagePath TEXT,"
                + "IsNew INTEGER,SkuGUID TEXT,ExtraData TEXT,ExtStr1 TEXT,ExtStr2 TEXT,ExtStr3 TEXT,"
                + "ExtInt1 INTEGER,ExtInt2 INTEGER,ExtInt3 INTEGER,TextureSupportedMode TEXT"
                + ");";
        db.execSQL(sql);

        sql = "CREATE TABLE PaletteInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT,GUID TEXT,ColorSetGUID TEXT,"
                + "ColorCount TEXT,Name TEXT,Thumbnail TEXT,"
                + "Source TEXT,Version REAL,PaletteOrder TEXT,isNew INTEGER,"
                + "SkuGUID TEXT,ExtraData TEXT,Ext1 TEXT,Ext2 TEXT,Ext3 TEXT,Ext4 TEXT,Ext5 TEXT"
                + ");";
        db.execSQL(sql);

        sql = "CREATE TABLE MaskInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT,PatternId TEXT,MaskOrder TEXT,MaskPath TEXT,ExtraData TEXT"
                + ",Ext_1 TEXT,Ext_2 TEXT,ObbPath TEXT,OccluderPath TEXT"
                + ");";
        db.execSQL(sql);

        sql = "CREATE TABLE TattooMaskInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT,PatternId TEXT,TattooMaskOrder TEXT,TattoMaskPath TEXT,ExtraData TEXT"
                + ",Ext_1 TEXT,Ext_2 TEXT"
                + ");";
        db.execSQL(sql);

        sql = "CREATE TABLE ColorInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT,Set_GUID TEXT,PatternType TEXT,Color TEXT,Intensity TEXT,Source TEXT,"
                + "ExtraData TEXT,Ext_1 TEXT,Ext_2 TEXT"
                + ");";
        db.execSQL(sql);

        sql = "CREATE TABLE LookInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "GUID TEXT,Version REAL,Name TEXT,Description TEXT,ThumbImage TEXT,PreviewImage TEXT,Source TEXT,SupportMode TEXT,IsNew INTEGER,"
                + "ExtraData TEXT,ExtStr1 TEXT,ExtStr2 TEXT,ExtStr3 TEXT,ExtInt1 INTEGER,ExtInt2 INTEGER,ExtInt3 INTEGER"
                + ");";
        db.execSQL(sql);

        sql = "CREATE TABLE EffectInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT,GUID TEXT,PresetGUID TEXT,PatternGUID TEXT,"
                + "EffectType TEXT,ColorCount TEXT,ColorSetGUID TEXT,Intensity TEXT,ListOrder TEXT,"
                + "ExtraData TEXT,Ext_1 TEXT,Ext_2 TEXT"
                + ");";
        db.execSQL(sql);

        // This table has no _id column and no key, so duplicate rows are allowed.
        sql = "CREATE TABLE LookCategoryInfo (GUID TEXT,Type TEXT,Category TEXT,ExtStr1 TEXT,ExtStr2 TEXT,"
                + "ExtInt1 INTEGER,ExtInt2 INTEGER"
                + ");";
        db.execSQL(sql);

        // The UNIQUE clause keeps one Value per (Lang, Name); a later insert replaces the earlier
        // row.
        sql = "CREATE TABLE LocalizationInfo (Lang TEXT,Name TEXT,Value TEXT,ExtStr1 TEXT,ExtStr2 TEXT,"
                + "ExtInt1 INTEGER,ExtInt2 INTEGER, UNIQUE (Lang, Name) ON CONFLICT REPLACE"
                + ");";
        db.execSQL(sql);

        sql = "CREATE TABLE StyleInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT,GUID TEXT,"
                + "ExtraData TEXT,Ext1 TEXT,Ext2 TEXT,Ext3 TEXT,Ext4 TEXT,Ext5 TEXT"
                + ");";
        db.execSQL(sql);

        sql = "CREATE TABLE PaletteStyleInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT,palette_guid TEXT,"
                + "style_guid TEXT,inner_ratio TEXT,feather_strength TEXT,intensity TEXT"
                + ");";
        db.execSQL(sql);

        sql = "CREATE TABLE FunStickerInfo (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT ''," +
                "guid TEXT NOT NULL DEFAULT ''," +
                "version INTEGER DEFAULT 0," +
                "source TEXT NOT NULL DEFAULT ''," +
                "folder TEXT NOT NULL DEFAULT ''," +
                "deletion_times INTEGER DEFAULT 0," +
                "is_deleted INTEGER DEFAULT 0," +
                "ext_text_1 TEXT NOT NULL DEFAULT ''," +
                "ext_text_2 TEXT NOT NULL DEFAULT ''," +
                "ext_text_3 TEXT NOT NULL DEFAULT ''," +
                "ext_text_4 TEXT NOT NULL DEFAULT ''," +
                "ext_text_5 TEXT NOT NULL DEFAULT ''," +
                "ext_integer_1 INTEGER DEFAULT 0," +
                "ext_integer_2 INTEGER DEFAULT 0," +
                "ext_integer_3 INTEGER DEFAULT 0," +
                "ext_real_1 REAL DEFAULT 0," +
                "ext_real_2 REAL DEFAULT 0," +
                "ext_real_3 REAL DEFAULT 0" +
                ");";
        db.execSQL(sql);

        // The composite primary key makes a second insert of the same (guid, category) pair fail
        // with a constraint error, because no conflict clause is given.
        sql = "CREATE TABLE FunStickerCategory (" +
                "guid TEXT NOT NULL DEFAULT ''," +
                "category TEXT NOT NULL DEFAULT ''," +
                "ext_text_1 TEXT NOT NULL DEFAULT ''," +
                "ext_text_2 TEXT NOT NULL DEFAULT ''," +
                "ext_integer_1 INTEGER DEFAULT 0," +
                "ext_integer_2 INTEGER DEFAULT 0," +
                "ext_real_1 REAL DEFAULT 0," +
                "ext_real_2 REAL DEFAULT 0," +
                "PRIMARY KEY (guid, category)" +
                ");";
        db.execSQL(sql);

        // Without AUTOINCREMENT, _id is a plain rowid alias, so SQLite may reuse the ids of
        // deleted rows.
        sql = "CREATE TABLE DownloadFailedLogDao (" +
                "_id INTEGER PRIMARY KEY NOT NULL DEFAULT 0," +
                "log TEXT NOT NULL DEFAULT ''," +
                "timestamp INTEGER DEFAULT 0," +
                "ext_text_1 TEXT NOT NULL DEFAULT ''," +
                "ext_text_2 TEXT NOT NULL DEFAULT ''," +
                "ext_text_3 TEXT NOT NULL DEFAULT ''," +
                "ext_integer_1 INTEGER DEFAULT 0," +
                "ext_integer_2 INTEGER DEFAULT 0," +
                "ext_integer_3 INTEGER DEFAULT 0," +
                "ext_real_1 REAL DEFAULT 0," +
                "ext_real_2 REAL DEFAULT 0," +
                "ext_real_3 REAL DEFAULT 0" +
                ");";
        db.execSQL(sql);

        sql = "CREATE TABLE TryFunStickerTable (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL DEFAULT ''," +
                "guid TEXT NOT NULL DEFAULT ''," +
                "source TEXT NOT NULL DEFAULT ''," +
                "ext_text_1 TEXT NOT NULL DEFAULT ''," +
                "ext_text_2 TEXT NOT NULL DEFAULT ''," +
                "ext_text_3 TEXT NOT NULL DEFAULT ''," +
                "ext_text_4 TEXT NOT NULL DEFAULT ''," +
                "ext_text_5 TEXT NOT NULL DEFAULT ''," +
                "ext_integer_1 INTEGER DEFAULT 0," +
                "ext_integer_2 INTEGER DEFAULT 0," +
                "ext_integer_3 INTEGER DEFAULT 0," +
                "ext_real_1 REAL DEFAULT 0," +
                "ext_real_2 REAL DEFAULT 0," +
                "ext_real_3 REAL DEFAULT 0" +
                ");";
        db.execSQL(sql);
    }

    private static void recoverIfNeeded() {
        // There is no default branch, and each of the two RecoverType values has its own case.
        switch (recoverType) {
            case REPLACE_DB:
                copyTemplateFromAssets();
                break;
            case REPARSE_BUILTIN:
                reparseTemplatesIfVersionChanged();
                break;
        }
    }

    private static void reparseTemplatesIfVersionChanged() {
        float newVersion = FunCamEffects.getBuiltinVersion();
        float oldVersion = DatabasePreferences.getTemplateVersion();
        // A required rebuild takes priority over the version comparison and does a full reload
        // instead of a parse.
        if (FunCamEffects.isRebuildRequired()) {
            // Writing 0 before clearing means that if the work stops partway, the next open sees a
            // stored version that differs from the built-in one and runs again, unless the
            // built-in version is itself 0.
            DatabasePreferences.setTemplateVersion(0);
            FunCamEffects.clearTemplates();
            FunCamEffects.reloadTemplates();
            DatabasePreferences.setTemplateVersion(newVersion);
        } else if (oldVersion != newVersion || FunCamEffects.isReparseRequired()) {
            DatabasePreferences.setTemplateVersion(0);
            FunCamEffects.clearTemplates();
            FunCamEffects.parseBuiltinTemplates();
            FunCamEffects.updateTemplates();
            // If a reparse is still required after parsing and updating, the templates are also
            // fully reloaded.
            if (FunCamEffects.isReparseRequired()) {
                FunCamEffects.reloadTemplates();
            }
            // The new version is written last, so it is stored only after every step above has
            // returned.
            DatabasePreferences.setTemplateVersion(newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.warn("funCamDatabase.DatabaseOpenHelper", "Downgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Only the file is deleted; unlike resetDatabaseFiles, the stored template version is left
        // as it is.
        deleteTemplateFile();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.warn("funCamDatabase.DatabaseOpenHelper", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        db.beginTransaction();
        Log.info("funCamDatabase.DatabaseOpenHelper", "updating schema begin transaction");
        try {
            for (int step = 0; step < upgradeSteps.size(); ++step) {
                Pair<Integer, SchemaUpgrade> pair = upgradeSteps.get(step);

                int version = pair.first;
                // A step runs when oldVersion < version <= newVersion. For example, moving from
                // 11000 to 11100 runs a step tagged 11050 or 11100, but not one tagged 11000.
                if (version > oldVersion && version <= newVersion) {
                    pair.second.apply(db);
                }
            }

            db.setTransactionSuccessful();
        } catch (Throwable ex) {
            // The error is only logged, so the transaction rolls back and the method still returns
            // normally.
            Log.error("funCamDatabase.DatabaseOpenHelper", ex);
        } finally {
            Log.info("funCamDatabase.DatabaseOpenHelper", "updating schema end transaction");
            db.endTransaction();
        }
        Log.info("funCamDatabase.DatabaseOpenHelper", "Upgrading done.");
    }

    // if a database is being opened by this helper on this thread, return that
    // else open one with this helper
    @Override
    public SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db;
        try {
            // During onOpen on this thread, this returns the database being opened.
            db = openDatabase.get();
            if (db == null) {
                db = super.getReadableDatabase();
            }
        } catch (DBException ex) {
            resetDatabaseFiles();
            db = super.getReadableDatabase();
        }
        return db;
    }

    // if a database is being opened by this helper on this thread, return that
    // else open one with this helper
    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db;
        try {
            db = openDatabase.get();
            if (db == null) {
                db = super.getWritableDatabase();
            }
        } catch (DBException ex) {
            resetDatabaseFiles();
            db = super.getWritableDatabase();
        }
        return db;
    }

    public synchronized ListenableFuture<SQLiteDatabase> getDatabaseAsync() {
        // The future is created only on the first call; every later call, including after a
        // failure, gets that same future.
        if (databaseFuture == null) {
            databaseFuture = ListenableFutureTask.create(new Callable<SQLiteDatabase>() {
                @Override
                public SQLiteDatabase call() {
                    return openWritable();
                }

                // This calls the overridden getWritableDatabase, so the thread-local check and the
                // retry after a reset both apply.
                public SQLiteDatabase openWritable() {
                    return getWritableDatabase();
                }
            });
            AsyncTask.THREAD_POOL_EXECUTOR.execute(databaseFuture);
        }
        return databaseFuture;
    }

    private static void resetDatabaseFiles() {
        deleteTemplateFile();
        // A stored version of 0 makes the next open see a mismatch and reparse the built-in
        // templates.
        DatabasePreferences.setTemplateVersion(0);
    }

    private static void deleteTemplateFile() {

        final File dataDir = Environment.getDataDirectory();
        deleteDatabaseFiles(new File(dataDir, templateDatabasePath));
    }

    /**
     * Used only by the REPLACE_DB branch. It overwrites the database file with the bundled asset.
     */
    private static void copyTemplateFromAssets() {
        final File dataDir = Environment.getDataDirectory();
        File dbFile = new File(dataDir, templateDatabasePath);

        final String TEMPLATE_NAME = "template_ycf_3d.sqlite.db";
        AssetManager assetManager = Globals.getInstance().getAssets();

        InputStream is = null;
        FileOutputStream os;
        try {
            is = assetManager.open(TEMPLATE_NAME);
            os = new FileOutputStream(dbFile);

            FileUtils2.copy(is, os);
            os.close();
        } catch (IOException e) {
            // The IOException is passed on through SneakyThrow rather than being declared or
            // wrapped here.
            throw SneakyThrow.sneakyThrow(e);
        } finally {
            if (is != null) {
                IO.closeQuietly(is);
            }
        }
    }

    /**
     * Deletes the database file, its -journal, -shm and -wal companions, and any file whose name
     * starts with the database name plus -mj. It returns true if at least one file was deleted,
     * and throws for a null argument.
     */
    private static boolean deleteDatabaseFiles(File dbFile) {
        if (dbFile == null) {
            throw new IllegalArgumentException("file must not be null");
        }

        boolean deleted = false;
        deleted |= dbFile.delete();
        deleted |= new File(dbFile.getPath() + "-journal").delete();
        deleted |= new File(dbFile.getPath() + "-shm").delete();
        deleted |= new File(dbFile.getPath() + "-wal").delete();

        // getParentFile returns null for a path with no directory part, and then the -mj scan is
        // skipped.
        final File dir = dbFile.getParentFile();
        if (dir != null) {
            final String prefix = dbFile.getName() + "-mj";
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().startsWith(prefix);
                }
            });
            // listFiles returns null when the directory is missing or cannot be read.
            if (files != null) {
                for (File file : files) {
                    deleted |= file.delete();
                }
            }
        }
        return deleted;
    }

    /**
     * Returns false for a null or empty cursor. As a side effect it moves a non-empty cursor to
     * its first row.
     */
    public static boolean hasRows(Cursor cursor) {
        return (cursor != null && cursor.moveToFirst());
    }

    /**
     * The constructor posts this object to the main looper, so the subclass's run() executes on
     * the UI thread even when the exception is created on a background thread.
     */
    private abstract static class DBException extends RuntimeException implements Runnable {
        DBException() {
            // runs the subclass's run() on the main thread
            new Handler(Looper.getMainLooper()).post(this);
        }
    }

    private static class DataReconstructException extends DBException {
        @Override
        public void run() {
            // Shows a long toast from the application context, so it needs no Activity.
            Toast.makeText(Globals.getInstance(), "Database data reconstruct failed!", Toast.LENGTH_LONG).show();
        }
    }

    private enum RecoverType {
        REPARSE_BUILTIN,
        REPLACE_DB
    }

    /**
     * Each step receives the database inside onUpgrade's transaction.
     */
    private interface SchemaUpgrade {
        void apply(SQLiteDatabase db);
    }
}
