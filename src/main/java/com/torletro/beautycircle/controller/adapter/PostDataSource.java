/*
 * Supplies posts to a list: pages fetched by offset and limit, the posts held so far, and the
 * first, source and next URLs.
 */
package com.torletro.beautycircle.controller.adapter;

import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.network.NetworkCommon;

import java.util.ArrayList;

public interface PostDataSource {
    NetworkCommon.ListResponse<Post> requestPosts(int offset, int limit);
    ArrayList<Post> getPosts();
    String getFirstUrl();
    String getSourceUrl();
    String getNextUrl();
}
