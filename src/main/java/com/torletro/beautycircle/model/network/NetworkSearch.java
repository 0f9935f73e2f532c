/*
 * Wraps the search endpoints. Each method sends its keyword and paging values through
 * ApiClient.send as a query, then parses the body. Tag lookups parse into StringsResult; posts,
 * users, circles and SKUs parse into a paged NetworkCommon.ListResponse. searchUser picks between
 * two endpoints by its suggestion flag.
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.CircleDetail;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.Sku;
import com.torletro.beautycircle.model.UserInfo;
import com.renvivel.model.Model;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

/** Search calls of the beauty-circle API: posts, tags, users, circles and SKUs. */
public class NetworkSearch {

    public static class StringsResult extends Model {
        /**
         * Tag strings parsed from the response of searchTags or getDefaultTags.
         */
        public ArrayList<String> results;
    }

    public static PromisedTask<?, ?, StringsResult> searchTags(String keyword) {
        // Suggestions for a typed keyword, whereas getDefaultTags below takes no input and asks
        // for the top tags.
        return ApiClient.send(false, r -> r.search.listPostTagSuggestion, "keyword", keyword).then(ApiClient.toModel(StringsResult.class));
    }

    public static PromisedTask<?, ?, StringsResult> getDefaultTags() {
        return ApiClient.send(false, r -> r.search.listTopPostTag).then(ApiClient.toModel(StringsResult.class));
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<Post>> searchPosts(String keyword, int offset, int limit, Long curUserId) {
        // Matches posts by tag. searchKeywordPosts below uses the general post search with the
        // same parameters.
        return ApiClient.send(false, r -> r.search.searchPostByTag, "keyword", keyword, "offset", offset, "limit", limit, "curUserId", curUserId)
                .then(ApiClient.toList(Post.class));
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<Post>> searchKeywordPosts(String keyword, int offset, int limit, Long curUserId) {
        return ApiClient.send(false, r -> r.search.searchPost, "keyword", keyword, "offset", offset, "limit", limit, "curUserId", curUserId)
                .then(ApiClient.toList(Post.class));
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<UserInfo>> searchUser(String keyword, Long curUserId, int offset, int limit, boolean suggestion) {
        // suggestion selects the suggestion endpoint instead of the full people search. The
        // parameters and result type are the same either way.
        return ApiClient.send(false, suggestion ? r -> r.search.listPeopleSuggestion : r -> r.search.searchPeople, "keyword", keyword,
                "curUserId", curUserId, "offset", offset, "limit", limit).then(ApiClient.toList(UserInfo.class));
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<CircleDetail>> searchCircle(String keyword, Long curUserId, int offset, int limit) {
        return ApiClient.send(false, r -> r.search.searchCircle, "keyword", keyword, "curUserId", curUserId, "offset", offset, "limit", limit)
                .then(ApiClient.toList(CircleDetail.class));
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<Sku>> searchSku(String keyword, String categoryId, String sortType, int offset, int limit) {
        // categoryId and sortType pass through as strings, and null values go to send as they are.
        return ApiClient.send(false, r -> r.search.searchSku, "keyword", keyword, "categoryId", categoryId, "sortType", sortType,
                "offset", offset, "limit", limit).then(ApiClient.toList(Sku.class));
    }
}
