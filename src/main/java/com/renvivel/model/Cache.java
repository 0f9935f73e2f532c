/*
 * Describes a cache entry as an id, a save time, a type name and data text, plus an interface for
 * objects that turn themselves into one. CacheList does this by storing its own JSON text under a
 * prefixed key.
 */
package com.renvivel.model;

import java.util.ArrayList;
import java.util.Date;

public class Cache extends Model {
    public String id;
    public Date lastModified;
    public String type;
    public String data;

    public static interface Cacheable {
        String getCacheKey();
        Cache toCache();
    }

    public static class CacheList extends Model implements Cacheable {
        private String cacheKey;
        public ArrayList<String> idList;
        public long totalSize;

        public void setCacheKey(String cacheKey) {
            // A key of "home" becomes "CacheList_home". Until this runs, getCacheKey returns null.
            this.cacheKey = CacheList.class.getSimpleName() + "_" + cacheKey;
        }

        @Override
        public String getCacheKey() {
            return cacheKey;
        }

        @Override
        public Cache toCache() {
            Cache cache = new Cache();
            cache.id = getCacheKey();
            cache.lastModified = new Date(System.currentTimeMillis());
            cache.type = CacheList.class.getName();
            // Only public fields go into this JSON, so the private key is left out.
            cache.data = this.toString();
            return cache;
        }
    }
}
