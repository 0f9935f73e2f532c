/*
 * Central access point for the app's SQLite database: it lazily creates one shared
 * DatabaseOpenHelper from the Globals instance and one instance of each DAO, and offers delete
 * helpers that run inside a transaction. BaseDao hands out readable and writable databases that
 * always come from that shared helper. It also checks that a query cursor exists and has a first
 * row. The helper uses double-checked locking on the class, and every DAO getter synchronizes on
 * the same class lock, so each of these objects is built at most once.
 */
package com.renvivel.ycf.funcamdatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.funcamdatabase.color.ColorDao;
import com.renvivel.ycf.funcamdatabase.look.LookCategoryDao;
import com.renvivel.ycf.funcamdatabase.translation.TranslationDao;
import com.renvivel.ycf.funcamdatabase.style.StyleDao;
import com.renvivel.ycf.funcamdatabase.look.LookDao;
import com.renvivel.ycf.funcamdatabase.look.EffectDao;
import com.renvivel.ycf.funcamdatabase.palette.PaletteDao;
import com.renvivel.ycf.funcamdatabase.palette.PaletteStyleDao;
import com.renvivel.ycf.funcamdatabase.pattern.GroupDao;
import com.renvivel.ycf.funcamdatabase.pattern.PatternPaletteDao;
import com.renvivel.ycf.funcamdatabase.tattoo.TattooMaskDao;
import com.renvivel.ycf.funcamdatabase.mask.MaskDao;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.Log;

public final class FunCamDatabase {

    private static final String LOG_TAG = "FunCamDatabase";

    /**
     * Volatile is needed so the unlocked read in getDatabaseOpenHelper sees a fully constructed
     * helper once another thread has assigned it.
     */
    private static volatile DatabaseOpenHelper databaseOpenHelper;

    /**
     * DAO caches: each starts null, is filled by its getter on the first call and then reused;
     * nothing here resets them.
     */
    private static GroupDao groupDao;
    private static EffectDao effectDao;
    private static MaskDao maskDao;
    private static ColorDao colorDao;
    private static PaletteDao paletteDao;
    private static LookDao lookDao;
    private static TranslationDao translationDao;
    private static StyleDao styleDao;
    private static PatternPaletteDao patternPaletteDao;
    private static LookCategoryDao lookCategoryDao;
    private static TattooMaskDao tattooMaskDao;
    private static PaletteStyleDao paletteStyleDao;

    private FunCamDatabase() {
    }

    /**
     * The outer check avoids taking the lock after initialization. The inner check stops two
     * threads that both saw null from each creating a helper.
     */
    public static DatabaseOpenHelper getDatabaseOpenHelper() {
        if (databaseOpenHelper == null) {
            synchronized (FunCamDatabase.class) {
                if (databaseOpenHelper == null) {
                    databaseOpenHelper = new DatabaseOpenHelper(Globals.getInstance());
                }
            }
        }
        return databaseOpenHelper;
    }

    /**
     * Static synchronized, so concurrent first calls cannot create two instances; every getter
     * below follows the same pattern.
     */
    public static synchronized GroupDao getGroupDao() {
        if (groupDao == null) {
            groupDao = new GroupDao();
        }
        return groupDao;
    }

    public static synchronized EffectDao getEffectDao() {
        if (effectDao == null) {
            effectDao = new EffectDao();
        }
        return effectDao;
    }

    public static synchronized MaskDao getMaskDao() {
        if (maskDao == null) {
            maskDao = new MaskDao();
        }
        return maskDao;
    }

    public static synchronized ColorDao getColorDao() {
        if (colorDao == null) {
            colorDao = new ColorDao();
        }
        return colorDao;
    }

    public static synchronized PaletteDao getPaletteDao() {
        if (paletteDao == null) {
            paletteDao = new PaletteDao();
        }
        return paletteDao;
    }

    public static synchronized LookDao getLookDao() {
        if (lookDao == null) {
            lookDao = new LookDao();
        }
        return lookDao;
    }

    public static synchronized TranslationDao getTranslationDao() {
        if (translationDao == null) {
            translationDao = new TranslationDao();
        }
        return translationDao;
    }

    public static synchronized StyleDao getStyleDao() {
        if (styleDao == null) {
            styleDao = new StyleDao();
        }
        return styleDao;
    }

    public static synchronized PatternPaletteDao getPatternPaletteDao() {
        if (patternPaletteDao == null) {
            patternPaletteDao = new PatternPaletteDao();
        }
        return patternPaletteDao;
    }

    public static synchronized LookCategoryDao getLookCategoryDao() {
        if (lookCategoryDao == null) {
            lookCategoryDao = new LookCategoryDao();
        }
        return lookCategoryDao;
    }

    public static synchronized TattooMaskDao getTattooMaskDao() {
        if (tattooMaskDao == null) {
            tattooMaskDao = new TattooMaskDao();
        }
        return tattooMaskDao;
    }

    public static synchronized PaletteStyleDao getPaletteStyleDao() {
        if (paletteStyleDao == null) {
            paletteStyleDao = new PaletteStyleDao();
        }
        return paletteStyleDao;
    }

    /**
     * Column is concatenated into the where clause, so it must be a plain column name, while value
     * is passed as a bound argument. Example: column "id", value "7" becomes "id=?" with args
     * ["7"]. Returns and logs the number of deleted rows.
     */
    public static int deleteByColumn(SQLiteDatabase db, String table, String column, String value) {
        int rowsAffected = deleteInTransaction(db, table, column + '=' + '?', new String[]{value});
        Log.d(LOG_TAG, "delete table=" + table + ", column=" + column + ", value=" + value + ", rowsAffected=" + rowsAffected);
        return rowsAffected;
    }

    public static int deleteAll(SQLiteDatabase db, String table) {
        // The where clause "1" is true for every row, so all rows are removed and their count is
        // still returned.
        int rowsAffected = deleteInTransaction(db, table, "1", new String[0]);
        Log.d(LOG_TAG, "delete all table=" + table + ", rowsAffected=" + rowsAffected);
        return rowsAffected;
    }

    /**
     * If delete throws, setTransactionSuccessful is skipped, so endTransaction in the finally
     * block rolls the deletion back and the exception reaches the caller. Otherwise the deletion
     * is committed.
     */
    private static int deleteInTransaction(SQLiteDatabase db, String table, String whereClause, String[] whereArgs) {
        int rowsDeleted;
        db.beginTransaction();
        try {
            rowsDeleted = db.delete(table, whereClause, whereArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return rowsDeleted;
    }

    /**
     * Both accessors are final and go through getDatabaseOpenHelper, so subclasses always use the
     * one shared helper.
     */
    public static class BaseDao {

        public final SQLiteDatabase getReadableDatabase() {
            return FunCamDatabase.getDatabaseOpenHelper().getReadableDatabase();
        }

        public final SQLiteDatabase getWritableDatabase() {
            return FunCamDatabase.getDatabaseOpenHelper().getWritableDatabase();
        }

        /**
         * A null cursor fails the ObjectUtils check with "cursor is null!!!", and an empty result
         * throws IllegalArgumentException. On success it returns the same cursor positioned on its
         * first row, so callers can read columns without checking again.
         */
        protected static Cursor moveToFirstOrThrow(Cursor cursor) {
            final Cursor nonNull = ObjectUtils.requireNonNullWithMessage(cursor, "cursor is null!!!");
            if (!nonNull.moveToFirst()) {
                throw new IllegalArgumentException("cursor is empty!!!");
            }
            return  nonNull;
        }
    }
}
