/*
 * Stores posts as JSON inside CacheDao entries keyed by Post.toCacheId and rebuilds them from that
 * JSON on read. saveAll inserts or overwrites entries, while save and the two update helpers only
 * change entries that already exist, so a post has to go through saveAll before those changes
 * persist.
 */
package com.torletro.beautycircle.model.database.dao;

import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.database.DatabaseManager;
import com.renvivel.model.Cache;
import com.renvivel.model.Model;

import java.util.ArrayList;
import java.util.List;

public class PostDao {

    public PostDao() {
    }

    // read
    public Post getPost(long id) {
        Cache cacheItem = DatabaseManager.getCacheDao().getCache(Post.toCacheId(id));
        // Both a missing entry and an entry with null or empty data give null.
        if (cacheItem != null &&
                cacheItem.data != null &&
                !cacheItem.data.isEmpty()) {
            return Model.modelFromJsonString(Post.class, cacheItem.data);
        } else {
            return null;
        }
    }

    // write
    public void saveAll(Post[] posts) {
        List<Cache> entries = new ArrayList<>();
        for (Post post : posts) {
            entries.add(post.toCache());
        }
        DatabaseManager.getCacheDao().saveAll(entries.toArray(new Cache[entries.size()]));
    }

    public void updateLike(Post post, boolean isLiked) {
        if (post != null) {
            post.isLiked = isLiked;
            // The passed object is changed in place before saving: likeCount 5 becomes 6 when
            // liked and 4 when unliked, and calling twice with the same flag counts twice.
            post.likeCount += isLiked ? 1 : -1;
            save(post);
        }
    }

    public void updateCommentCount(Post post, Long commentCount) {
        // A null post or null count is ignored; the non-null Long is unboxed into the post.
        if (post != null && commentCount != null) {
            post.commentCount = commentCount;
            save(post);
        }
    }

    public void save(Post entry) {
        DatabaseManager.getCacheDao().update(entry.toCache());
    }
}
