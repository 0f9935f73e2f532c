/*
 * Creates, opens and migrates the SQLite file "more.sqlite" through Android's SQLiteOpenHelper,
 * which calls onCreate for a new file, onUpgrade or onDowngrade when the stored version differs,
 * and onOpen on each open. The constructor registers one migration per minor version in ascending
 * order, and onUpgrade runs the ones that fall between the old and new versions in that order. The
 * version number packs the major version into the high 16 bits and the minor version into the low
 * 16. onDowngrade wipes all tables and rebuilds them through onCreate, and copyDatabaseToExternal
 * is a static helper that copies the database file to external storage.
 */
package com.renvivel.ycf.database.more;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Pair;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.database.more.template.TemplateMetadataDao;
import com.renvivel.ycf.funcam.FunStickerPreferences;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLite database helper.
 */
public class MoreDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "more/DatabaseOpenHelper";
    /**
     * If you change the database schema, you must increment the database major version.
     */
    private static final int MAJOR_DATABASE_VERSION = 1;
    /**
     * If you change the database schema, you must increment the database minor version.
     */
    private static final int MINOR_DATABASE_VERSION = 7;
    /**
     * If you change the database schema, you must increment the database version.
     */
    private static final int DATABASE_VERSION = (MAJOR_DATABASE_VERSION << 16) | MINOR_DATABASE_VERSION;
    /**
     * The filename for the SQLite database file.
     */
    private static final String DATABASE_FILE_NAME = "more.sqlite";
    /**
     * Pairs of target version and migration. onUpgrade walks them in list order, so steps must be
     * added with rising versions for an upgrade across several versions to apply them oldest
     * first.
     */
    private List<Pair<Integer, DatabaseMigration>> upgradeSteps = new ArrayList<>();

    /**
     * Create a helper object to create, open, and/or manage a database.
     */
    public MoreDatabaseHelper(Context context) {
        // The super call only records the name and version; the file is opened, and the callbacks
        // below run, on the first getWritableDatabase or getReadableDatabase call.
        super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION);

        // major, minor
        addUpgradeStep(encodeVersion(MAJOR_DATABASE_VERSION, 1), new DatabaseMigration() {
            @Override
            public void migrate(SQLiteDatabase db) {
                Log.debug(TAG, "update db: " + encodeVersion(MAJOR_DATABASE_VERSION, 1));
            }
        });
        addUpgradeStep(encodeVersion(MAJOR_DATABASE_VERSION, 2), new DatabaseMigration() {
            @Override
            public void migrate(SQLiteDatabase db) {
                Log.debug(TAG, "update db: " + encodeVersion(MAJOR_DATABASE_VERSION, 2));
                // Drops before creating so the step succeeds whether or not a NoticeCache table
                // already exists, at the cost of losing its rows.
                db.execSQL("DROP TABLE IF EXISTS " + DatabaseContract.NoticeCache.TABLE_NAME);
                final String CREATE_NOTICECACHE = "CREATE TABLE " + DatabaseContract.NoticeCache.TABLE_NAME +
                        " (" +
                        DatabaseContract.NoticeCache._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                        "," + DatabaseContract.NoticeCache.NOTICE_INDEX + " BIGINT" +
                        "," + DatabaseContract.NoticeCache.NOTICE_JSONSTRING + " TEXT" +
                        ");";
                db.execSQL(CREATE_NOTICECACHE);
            }
        });
        addUpgradeStep(encodeVersion(MAJOR_DATABASE_VERSION, 3), new DatabaseMigration() {
            @Override
            public void migrate(SQLiteDatabase db) {
                Log.debug(TAG, "update db: " + encodeVersion(MAJOR_DATABASE_VERSION, 3));
                final String CREATE_CATEGORYMETADATA = "CREATE TABLE " + DatabaseContract.CategoryMetadata.TABLE_NAME +
                        " (" +
                        DatabaseContract.CategoryMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                        "," + DatabaseContract.CategoryMetadata.CATEGORY_ID + " BIGINT" +
                        "," + DatabaseContract.CategoryMetadata.CATEGORY_JSONSTRING + " TEXT" +
                        ");";
                db.execSQL(CREATE_CATEGORYMETADATA);
            }
        });
        addUpgradeStep(encodeVersion(MAJOR_DATABASE_VERSION, 4), new DatabaseMigration() {
            @Override
            public void migrate(SQLiteDatabase db) {
                Log.debug(TAG, "update db: " + encodeVersion(MAJOR_DATABASE_VERSION, 4));
                final String CREATE_SKUCACHE = "CREATE TABLE " + DatabaseContract.SkuCache.TABLE_NAME +
                        " (" +
                        DatabaseContract.SkuCache._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                        "," + DatabaseContract.SkuCache.SKU_ID + " BIGINT" +
                        "," + DatabaseContract.SkuCache.SKU_TYPE + " TEXT" +
                        "," + DatabaseContract.SkuCache.SKU_START_DATE + " BIGINT" +
                        "," + DatabaseContract.SkuCache.SKU_END_DATE + " BIGINT" +
                        "," + DatabaseContract.SkuCache.SKU_JSONSTRING + " TEXT" +
                        "," + DatabaseContract.SkuCache.SKU_EXTRA_DATA_1 + " TEXT" +
                        "," + DatabaseContract.SkuCache.SKU_EXTRA_DATA_2 + " TEXT" +
                        ");";
                db.execSQL(CREATE_SKUCACHE);
            }
        });
        addUpgradeStep(encodeVersion(MAJOR_DATABASE_VERSION, 5), new DatabaseMigration() {
            @Override
            public void migrate(SQLiteDatabase db) {
                Log.debug(TAG, "update db: " + encodeVersion(MAJOR_DATABASE_VERSION, 5));
                db.execSQL(DatabaseContract.TemplateFileCategoryInfo.getCreateTableSql());
                // TemplateCategory has no contract class. Its name and columns appear only as
                // literals here, in createSchema and in onDowngrade, so a change must touch all
                // three places.
                db.execSQL("CREATE TABLE TemplateCategory (Id BIGINT,Lang TEXT,Name TEXT, PRIMARY KEY(Id,Lang));");
            }
        });
        addUpgradeStep(encodeVersion(MAJOR_DATABASE_VERSION, 6), new DatabaseMigration() {
            @Override
            public void migrate(SQLiteDatabase db) {
                // Reads the template ids kept in preferences and sets IsNew to false for them in
                // the metadata table, using the db handle that was passed in.
                final List<Long> cachedIds = FunStickerPreferences.getCachedTids();
                TemplateMetadataDao.updateIsNewForIds(db, cachedIds, false);
            }
        });
        addUpgradeStep(encodeVersion(MAJOR_DATABASE_VERSION, 7), new DatabaseMigration() {
            @Override
            public void migrate(SQLiteDatabase db) {
                // Adds Guid to tables created before 1.7. A fresh database already has the column
                // from getCreateTableSql, and this step never runs there because onCreate is
                // called instead of onUpgrade for a new file.
                db.execSQL(DatabaseContract.TemplateFileInfo.getAlterGuidSql());
            }
        });
    }

    /**
     * Uses the same packing as DATABASE_VERSION: encodeVersion(1, 5) = 65536 + 5 = 65541.
     */
    private int encodeVersion(final int major, final int minor) {
        return (major << 16) | minor;
    }

    private void addUpgradeStep(int version, DatabaseMigration migration) {
        upgradeSteps.add(new Pair<>(version, migration));
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Log.info(TAG, "Open database");
        super.onOpen(db);

        // On devices where Globals.isMotorolaXtModel() returns true, these settings are skipped
        // and SQLite defaults apply.
        if (!Globals.isMotorolaXtModel()) {
            db.rawQuery("PRAGMA synchronous = OFF;", null).close();

            db.rawQuery("PRAGMA temp_store = MEMORY;", null).close();
            // cache_size applies to the connection only until it is closed, which is why it is set
            // on every open.
            db.rawQuery("PRAGMA cache_size = 20000;", null).close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Wraps the whole schema in one transaction: if any statement throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back every table created so
        // far.
        db.beginTransaction();
        try {
            Log.info(TAG, "creating schema");
            createSchema(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.error(TAG, "Exception: " + e.getMessage());
        } finally {
            Log.info(TAG, "end transaction");
            db.endTransaction();
        }
    }

    /**
     * Builds the current schema directly, all seven tables including the Guid column, rather than
     * replaying the upgrade steps. A schema change therefore has to go both here and in a new
     * upgrade step.
     */
    private void createSchema(SQLiteDatabase db) {
        final String CREATE_TEMPLATEMETADATACACHE = "CREATE TABLE " + DatabaseContract.TemplateMetadataCache.TABLE_NAME +
                " (" +
                DatabaseContract.TemplateMetadataCache._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                "," + DatabaseContract.TemplateMetadataCache.TEMPLATE_TID + " BIGINT" +
                "," + DatabaseContract.TemplateMetadataCache.TEMPLATE_JSONSTRING + " TEXT" +
                "," + DatabaseContract.TemplateMetadataCache.TEMPLATE_ISNEW + " INT" +
                ");";
        db.execSQL(CREATE_TEMPLATEMETADATACACHE);

        final String CREATE_NOTICECACHE = "CREATE TABLE " + DatabaseContract.NoticeCache.TABLE_NAME +
                " (" +
                DatabaseContract.NoticeCache._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                "," + DatabaseContract.NoticeCache.NOTICE_INDEX + " BIGINT" +
                "," + DatabaseContract.NoticeCache.NOTICE_JSONSTRING + " TEXT" +
                ");";
        db.execSQL(CREATE_NOTICECACHE);

        db.execSQL(DatabaseContract.TemplateFileInfo.getCreateTableSql());

        final String CREATE_CATEGORYMETADATA = "CREATE TABLE " + DatabaseContract.CategoryMetadata.TABLE_NAME +
                " (" +
                DatabaseContract.CategoryMetadata._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                "," + DatabaseContract.CategoryMetadata.CATEGORY_ID + " BIGINT" +
                "," + DatabaseContract.CategoryMetadata.CATEGORY_JSONSTRING + " TEXT" +
                ");";
        db.execSQL(CREATE_CATEGORYMETADATA);

        final String CREATE_SKUCACHE = "CREATE TABLE " + DatabaseContract.SkuCache.TABLE_NAME +
                " (" +
                DatabaseContract.SkuCache._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" +
                "," + DatabaseContract.SkuCache.SKU_ID + " BIGINT" +
                "," + DatabaseContract.SkuCache.SKU_TYPE + " TEXT" +
                "," + DatabaseContract.SkuCache.SKU_START_DATE + " BIGINT" +
                "," + DatabaseContract.SkuCache.SKU_END_DATE + " BIGINT" +
                "," + DatabaseContract.SkuCache.SKU_JSONSTRING + " TEXT" +
                "," + DatabaseContract.SkuCache.SKU_EXTRA_DATA_1 + " TEXT" +
                "," + DatabaseContract.SkuCache.SKU_EXTRA_DATA_2 + " TEXT" +
                ");";
        db.execSQL(CREATE_SKUCACHE);

        db.execSQL(DatabaseContract.TemplateFileCategoryInfo.getCreateTableSql());

        db.execSQL("CREATE TABLE TemplateCategory (Id BIGINT,Lang TEXT,Name TEXT, PRIMARY KEY(Id,Lang));");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For downgrade, drop the tables and re-create the schema from scratch.
        Log.error(TAG, "Downgrading database from version " + oldVersion + " to " +
                newVersion + ", which will destroy all old data");

        // Drops the same seven tables that createSchema makes; IF EXISTS lets this run on a file
        // that lacks some of them.
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseContract.TemplateMetadataCache.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseContract.NoticeCache.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseContract.TemplateFileInfo.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseContract.CategoryMetadata.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseContract.SkuCache.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + DatabaseContract.TemplateFileCategoryInfo.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS TemplateCategory");

        Log.error(TAG, "Downgrading done.");

        // Rebuilds the schema for the new version; SQLiteOpenHelper then stores newVersion, so the
        // next open triggers only onOpen.
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Apply every upgrade step whose version is above the old version and up to the new one.
        Log.warn(TAG, "Upgrading database from version " + oldVersion + " to " +
                newVersion + ", which will destroy all old data");

        for (int step = 0; step < upgradeSteps.size(); ++step) {
            Pair<Integer, DatabaseMigration> upgradeStep = upgradeSteps.get(step);
            final int stepVersionTo = upgradeStep.first;
            // With oldVersion 65540 (1.4) and newVersion 65543 (1.7), steps 1.1 to 1.4 are skipped
            // here, and 1.5, 1.6 and 1.7 run in that order.
            if (stepVersionTo <= oldVersion) {
                continue;
            }
            // Steps above the target are skipped, so a registered step newer than DATABASE_VERSION
            // never runs.
            if (stepVersionTo > newVersion) {
                continue;
            }
            // SQLiteOpenHelper already wraps onUpgrade in a transaction, so a throw from any step
            // rolls back every step and leaves the old version stored.
            upgradeStep.second.migrate(db);
        }

        Log.warn(TAG, "Upgrading done.");
    }

    /**
     * Returns the relative path it built, or an empty string when external storage is not
     * writable. The path is returned whether or not the copy succeeds, since any exception is
     * caught and ignored.
     */
    public static String copyDatabaseToExternal() {
        String currentDBPath = "";

        try {
            final File sd = Environment.getExternalStorageDirectory();
            final File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                // File treats the doubled slashes as single separators, so under
                // Environment.getDataDirectory() this resolves to
                // data/<package>/databases/more.sqlite.
                currentDBPath = "//data//" + Globals.getInstance().getPackageName() + "//databases//" + DATABASE_FILE_NAME;
                final File currentDB = new File(data, currentDBPath);
                // The copy is written as more.sqlite.db at the top of external storage, replacing
                // any earlier copy because FileOutputStream truncates the file.
                final File backupDB = new File(sd, DATABASE_FILE_NAME + ".db");

                if (currentDB.exists()) {
                    final FileInputStream src = new FileInputStream(currentDB);
                    final FileOutputStream dst = new FileOutputStream(backupDB);

                    final FileChannel source = src.getChannel();
                    final FileChannel destination = dst.getChannel();
                    destination.transferFrom(source, 0, source.size());

                    source.close();
                    destination.close();
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {
            // Ignore
        }

        return currentDBPath;
    }

    /* package */ interface DatabaseMigration {
        /**
         * Each implementation changes the schema of the passed database in place and is called at
         * most once per onUpgrade run.
         */
        void migrate(SQLiteDatabase database);
    }
}
