/*
 * Holds the reply models for creating a post: one main post result plus its sub-post results, each
 * carrying an id and timestamps that stay null until filled.
 */
package com.torletro.beautycircle.model.network;

import com.renvivel.model.Model;

import java.util.ArrayList;
import java.util.Date;

public class YMKCNetworkPost {

    public static class CreatePostsResult extends Model {
        public CreatePostResult mainPost;
        public ArrayList<CreatePostResult> subPosts;
    }

    public static class CreatePostResult extends Model {
        public Long postId = null;
        public Date lastModified = null;
        public Date createdTime = null;
    }
}
