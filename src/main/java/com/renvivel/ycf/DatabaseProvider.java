/*
 * Process-wide access point for the app's main SQLite database and its data-access objects. Each
 * getter lazily creates its object on first use and caches it in a static field, and the
 * synchronized methods share the class lock, so concurrent first calls build one instance. The
 * readable and writable handles both come from the same lazily built DatabaseOpenHelper, and the
 * alias getters delegate to the canonical ones so they return the same cached objects.
 */
package com.renvivel.ycf;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.renvivel.ycf.database.AlbumDao;
import com.renvivel.ycf.database.CacheStore;
import com.renvivel.ycf.database.DatabaseOpenHelper;
import com.renvivel.ycf.database.ImageDao;
import com.renvivel.ycf.database.MediaStoreHelper;
import com.renvivel.ycf.database.MiscStore;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;

import java.util.Locale;

public class DatabaseProvider
{
    private static DatabaseOpenHelper mainDbHelper;
    private static SQLiteDatabase readableDb, writableDb;
    private static AlbumDao albumDao;
    private static CacheStore cacheStore;
    private static MediaStoreHelper mediaStoreHelper;
    private static ImageDao imageDao;
    private static MiscStore miscStore;
    private static String developSettingKey;

    public static final Uri externalImageUri =
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    public static final Uri externalThumbnailUri =
            MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;

    public static final String oneString = String.valueOf(1);
    public static final String[] imageExtensions = new String[]{".jpg", ".jpeg",".png"};

    /**
     * Filled once at class load: a single lower-cased external cache path, or an empty array when
     * the path or default locale is unavailable, so callers can loop over it without null checks.
     */
    public static String[] cacheDirs;

    static {
        // Globals.getInstance() must already be usable when this class is first loaded, since this
        // static block calls it.
        if (Globals.getInstance().getExternalCacheDir() != null
                && Globals.getInstance().getExternalCacheDir().getPath() != null
                && Locale.getDefault() != null
                ) {

            cacheDirs = new String[]{
                    Globals.getInstance().getExternalCacheDir().getPath().toLowerCase(Locale.getDefault())
            };
        } else {
            cacheDirs = new String[0];
        }
    }

    private static synchronized DatabaseOpenHelper getMainDbHelper()
    {
        if (mainDbHelper == null)
        {
            mainDbHelper = new DatabaseOpenHelper(Globals.getInstance());
        }
        return mainDbHelper;
    }

    public static synchronized SQLiteDatabase getReadableDb()
    {
        if (readableDb == null)
        {
            // Cached separately from the writable handle, so each of getReadableDatabase and
            // getWritableDatabase is called at most once per process.
            readableDb = getMainDbHelper().getReadableDatabase();
        }
        return readableDb;
    }

    public static synchronized SQLiteDatabase getWritableDb()
    {
        if (writableDb == null)
        {
            writableDb = getMainDbHelper().getWritableDatabase();
        }
        return writableDb;
    }

    public static synchronized AlbumDao getAlbumDao()
    {
        if (albumDao == null)
        {
            albumDao = new AlbumDao();
        }
        return albumDao;
    }

    public static synchronized CacheStore getCacheStore()
    {
        if (cacheStore == null)
        {
            cacheStore = new CacheStore();
        }
        return cacheStore;
    }

    public static synchronized MediaStoreHelper getMediaStoreHelper()
    {
        if (mediaStoreHelper == null)
        {
            mediaStoreHelper = new MediaStoreHelper();
        }
        return mediaStoreHelper;
    }

    public static synchronized ImageDao getImageDao()
    {
        if (imageDao == null)
        {
            imageDao = new ImageDao();
        }
        return imageDao;
    }

    /**
     * Aliases route through getImageDao, so getPhotoDao(), imageDao() and getImageDao() all return
     * the same instance.
     */
    public static ImageDao getPhotoDao()
    {
        return getImageDao();
    }

    public static ImageDao imageDao()
    {
        return getImageDao();
    }

    public static MediaStoreHelper getMediaStoreDao()
    {
        return getMediaStoreHelper();
    }

    public static synchronized MiscStore getMiscStore()
    {
        if (miscStore == null)
        {
            miscStore = new MiscStore();
        }
        return miscStore;
    }

    public static synchronized String getDevelopSettingKey()
    {
        // A null key from DevelopSetting is not cached, so the lookup repeats on the next call
        // until it returns a value.
        if (developSettingKey == null)
        {
            developSettingKey = DevelopSetting.getInstance().getKey();
        }
        return developSettingKey;
    }
}
