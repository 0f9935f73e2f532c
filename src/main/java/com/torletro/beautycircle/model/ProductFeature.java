/*
 * Describes a cacheable product entry with texts, images, locale and link metadata, and turns
 * itself into a Cache record keyed by class name and id.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Cache;
import com.renvivel.model.Model;

import java.util.Date;

public class ProductFeature extends Model implements Cache.Cacheable {
    public Long id;
    public Date lastModified;
    public String productType;
    public String productTitle;
    public String productDescription;
    public String imgUrl;
    public String imgOriginal;
    public String locale;
    public Metadata metadata;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getCacheKey() {
        // Uses the simple class name: id 42 gives ProductFeature_42, and a null id yields
        // ProductFeature_null.
        return getClass().getSimpleName() + '_' + id;
    }

    @Override
    public Cache toCache() {
        Cache cache = new Cache();
        cache.id = getCacheKey();
        // The type uses the fully qualified class name, while the key above uses the simple name.
        cache.type = getClass().getName();
        cache.lastModified = lastModified;
        // The cached data is whatever this model's toString returns.
        cache.data = toString();
        return cache;
    }

    public static class Metadata extends Model {
        public String infoLink;
        public String tryLink;
        public String buyLink;
        public Promotion promotion;
    }

    public static class Promotion extends Model {
        public String promotionBanner;
        public String promotionPage;
    }
}
