/*
 * Shared facade over per-category template caches. Each method takes a CategoryType, asks the
 * selector for the provider of that type, forwards the remaining arguments unchanged and returns
 * whatever the provider returns. It holds no cached data itself, so versions, dirty flags and
 * entries all live in the providers.
 */
package com.renvivel.ycf.kernelctrl;

import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TemplateCategoryStatus;

import java.util.List;

public final class TemplateCategoryCache {
    /**
     * A range of ids from startId to endId together with a count, as returned by getEntries.
     */
    public static class CategoryItem {
        public long startId, endId;
        public int count;
    }

    /**
     * One cached item with its dirty flag, category mode and version, as returned by getItems and
     * getItem.
     */
    public static class CategoryEntry {
        public long itemId;
        public boolean dirty;
        public TemplateCategoryStatus.CategoryMode mode;
        public long version;
    }

    /**
     * Contract each per-type provider fulfils; setData takes an untyped Object, so the provider
     * decides what it accepts.
     */
    interface CategoryCacheApi {
        List<CategoryEntry> getItems(long count);
        CategoryEntry getItem(long id);
        List<CategoryItem> getEntries(long initialId);
        long getVersion();
        void updateStatus(TemplateCategoryStatus status);
        void clear();
        void reset();
        void setData(Object data);
    }

    private final CategoryProviderSelector manager = new CategoryProviderSelector();

    public static TemplateCategoryCache getInstance() {
        return SingletonHolder.instance;
    }

    public long getVersion(CategoryType categoryType) {
        return manager.getProvider(categoryType).getVersion();
    }

    public void updateStatus(CategoryType categoryType, TemplateCategoryStatus status) {
        manager.getProvider(categoryType).updateStatus(status);
    }

    public void clear(CategoryType categoryType) {
        manager.getProvider(categoryType).clear();
    }

    public void setData(CategoryType categoryType, Object data) {
        manager.getProvider(categoryType).setData(data);
    }

    public void reset(CategoryType categoryType) {
        manager.getProvider(categoryType).reset();
    }

    /**
     * The id given here is passed as the provider's getItems argument, which the interface calls
     * count.
     */
    public List<CategoryEntry> getItems(CategoryType categoryType, long categoryId) {
        return manager.getProvider(categoryType).getItems(categoryId);
    }

    public CategoryEntry getItem(CategoryType categoryType, long itemId) {
        return manager.getProvider(categoryType).getItem(itemId);
    }

    public List<CategoryItem> getEntries(CategoryType categoryType, long categoryId) {
        return manager.getProvider(categoryType).getEntries(categoryId);
    }

    private static class SingletonHolder {
        private static final TemplateCategoryCache instance = new TemplateCategoryCache();
    }
}
