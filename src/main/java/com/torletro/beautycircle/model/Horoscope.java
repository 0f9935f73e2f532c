/*
 * A cacheable horoscope entry with view, download, like, comment and circle-in counters and a
 * linked post id. The cache key joins the simple class name and the id. toCache carries
 * lastModified and the toString() output.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Cache;
import com.renvivel.model.Model;

import java.util.Date;

public class Horoscope extends Model implements Cache.Cacheable {
    public Long id;
    public Uri imageUrl;
    public String locale;
    public Long videoViewCount;
    public Long lookDownloadCount;
    public Long likeCount;
    public Long commentCount;
    public Long circleInCount;
    public Long postId;
    public String title;
    public Date lastModified;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getCacheKey() {
        // For example, id 42 gives "Horoscope_42", and a null id gives "Horoscope_null".
        return getClass().getSimpleName() + "_" + id;
    }

    @Override
    public Cache toCache() {
        Cache cache = new Cache();
        cache.id = getCacheKey();
        cache.type = getClass().getName();
        cache.lastModified = lastModified;
        cache.data = toString();
        return cache;
    }
}
