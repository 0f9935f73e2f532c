/*
 * Lazily created, process-wide access to a second SQLite database and its template, category,
 * notice and SKU data-access objects. Each synchronized static getter builds its object on first
 * call and caches it in a static field, and the two database handles share one MoreDatabaseHelper
 * built from the Globals context. All state is static, so the INSTANCE returned by getInstance()
 * carries no data of its own and the static getters work without it.
 */
package com.renvivel.ycf;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.ycf.database.more.category.CategoryMetadataDao;
import com.renvivel.ycf.database.more.MoreDatabaseHelper;
import com.renvivel.ycf.database.more.template.TemplateCategoryDao;
import com.renvivel.ycf.database.more.template.TemplateFileInfoDao;
import com.renvivel.ycf.database.more.template.TemplateMetadataDao;

public class MoreDatabaseProvider
{
    /**
     * Created eagerly at class load, so getInstance() never returns null.
     */
    private static final MoreDatabaseProvider INSTANCE = new MoreDatabaseProvider();
    private static MoreDatabaseHelper moreHelper;
    private static SQLiteDatabase moreReadableDb, moreWritableDb;

    private static TemplateFileInfoDao templateFileInfoDao;
    private static TemplateMetadataDao templateMetadataDao;
    private static com.renvivel.ycf.database.more.notice.NoticeDao tagDao;
    private static com.renvivel.ycf.database.more.timestamp.SkuDao skuDao;
    private static CategoryMetadataDao categoryMetadataDao;
    private static TemplateCategoryDao templateCategoryDao;

    /**
     * Synchronized on the class like the public getters, so the helper is constructed once even
     * when both database getters are first called from different threads.
     */
    private static synchronized MoreDatabaseHelper getMoreHelper()
    {
        if (moreHelper == null)
        {
            moreHelper = new MoreDatabaseHelper(Globals.getInstance());
        }
        return moreHelper;
    }

    public static synchronized SQLiteDatabase getMoreReadableDb()
    {
        if (moreReadableDb == null)
        {
            // Readable and writable handles are cached in separate fields, so each is opened at
            // most once.
            moreReadableDb = getMoreHelper().getReadableDatabase();
        }
        return moreReadableDb;
    }

    public static synchronized SQLiteDatabase getMoreWritableDb()
    {
        if (moreWritableDb == null)
        {
            moreWritableDb = getMoreHelper().getWritableDatabase();
        }
        return moreWritableDb;
    }

    public static synchronized TemplateFileInfoDao getTemplateFileInfoDao()
    {
        if (templateFileInfoDao == null)
        {
            templateFileInfoDao = new TemplateFileInfoDao();
        }
        return templateFileInfoDao;
    }

    public static MoreDatabaseProvider getInstance()
    {
        return INSTANCE;
    }

    public static synchronized TemplateMetadataDao getTemplateMetadataDao()
    {
        if (templateMetadataDao == null)
        {
            templateMetadataDao = new TemplateMetadataDao();
        }
        return templateMetadataDao;
    }

    /**
     * Returns the cached NoticeDao, the same instance on every call.
     */
    public static synchronized com.renvivel.ycf.database.more.notice.NoticeDao getTagDao()
    {
        if (tagDao == null)
        {
            tagDao = new com.renvivel.ycf.database.more.notice.NoticeDao();
        }
        return tagDao;
    }

    public static synchronized com.renvivel.ycf.database.more.timestamp.SkuDao getSkuDao()
    {
        if (skuDao == null)
        {
            skuDao = new com.renvivel.ycf.database.more.timestamp.SkuDao();
        }
        return skuDao;
    }

    public static synchronized CategoryMetadataDao getCategoryMetadataDao()
    {
        if (categoryMetadataDao == null)
        {
            categoryMetadataDao = new CategoryMetadataDao();
        }
        return categoryMetadataDao;
    }

    public static synchronized TemplateCategoryDao getTemplateCategoryDao()
    {
        if (templateCategoryDao == null)
        {
            templateCategoryDao = new TemplateCategoryDao();
        }
        return templateCategoryDao;
    }
}
