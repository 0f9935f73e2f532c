/*
 * Wraps the post endpoints of the API. Each method passes an endpoint selector and alternating
 * name/value pairs to ApiClient.send, then maps the response body with ApiClient.toModel,
 * ApiClient.toList or done(). In this class, send's first argument is true for calls that change
 * posts, likes or comments and false for queries. Models sent as parameters travel as JSON text: a
 * single object through toString and a list through toJson. listPosts and listTopKeywords add a
 * task of their own that reshapes the parsed list. NetworkLook and NetworkUser also use done().
 */
package com.torletro.beautycircle.model.network;

import com.torletro.beautycircle.model.Comment;
import com.torletro.beautycircle.model.CompletePost;
import com.torletro.beautycircle.model.Post;
import com.torletro.beautycircle.model.SubPost;
import com.torletro.beautycircle.model.Tags;
import com.renvivel.model.Model;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

/** Post calls of the beauty-circle API: lists, one post, create, update, delete, like and comment. */
public class NetworkPost extends NetworkCommon {

    /**
     * Has the same fields as YMKCNetworkPost.CreatePostsResult, under a type of this API's own;
     * createPost and updatePosts parse into it.
     */
    public static class CreatePostsResult extends YMKCNetworkPost.CreatePostsResult {
    }

    /** Posts grouped in lists, such as a day's horoscope: one post per sign. */
    public static class ListPostResult extends Model {
        /**
         * Outer list: one entry per group returned by the server. Inner list: that group's posts,
         * as built in listPosts.
         */
        public ArrayList<ArrayList<Post>> results;
    }

    /** The changes of an edited post: the main post and its added, changed and deleted sub posts. */
    public static class UpdatePostParam extends Model {
        public Post mainPost;
        /**
         * Each list goes to updatePosts' request through toJson, and a null list is sent as null.
         */
        public ArrayList<SubPost> newSubPosts;
        public ArrayList<SubPost> updatedSubPosts;
        public ArrayList<SubPost> deletedSubPosts;
    }

    public static PromisedTask<?, ?, Void> likePost(String token, String targetType, long targetId) {
        return ApiClient.send(true, r -> r.post.like, "token", token, "targetType", targetType, "targetId", targetId).then(done());
    }

    public static PromisedTask<?, ?, Void> unlikePost(String token, String targetType, long targetId) {
        return ApiClient.send(true, r -> r.post.unlike, "token", token, "targetType", targetType, "targetId", targetId).then(done());
    }

    /**
     * Another name for unlikePost.
     */
    public static PromisedTask<?, ?, Void> unlike(String token, String targetType, long targetId) { return unlikePost(token, targetType, targetId); }

    public static PromisedTask<?, ?, Comment> createComment(String token, String targetType, long targetId, String content, Tags tags) {
        // Tags travel as their toString text. Null tags become a null parameter.
        return ApiClient.send(true, r -> r.post.createComment, "token", token, "targetType", targetType, "targetId", targetId,
                "content", content, "tags", tags == null ? null : tags.toString()).then(ApiClient.toModel(Comment.class));
    }

    public static PromisedTask<?, ?, CreatePostsResult> createPost(String token, String source, String postType, Post mainPost, ArrayList<SubPost> subPosts) {
        // mainPost is sent as its toString text and subPosts as a JSON array from toJson; either
        // may be null.
        return ApiClient.send(true, r -> r.post.createPosts, "token", token, "source", source, "postType", postType,
                "mainPost", mainPost == null ? null : mainPost.toString(), "subPosts", toJson(subPosts)).then(ApiClient.toModel(CreatePostsResult.class));
    }

    public static PromisedTask<?, ?, CreatePostsResult> updatePosts(String token, String source, UpdatePostParam param) {
        // param itself must be non-null because its fields are read directly. Each of its parts
        // may be null.
        return ApiClient.send(true, r -> r.post.updatePosts, "token", token, "source", source,
                "mainPost", param.mainPost == null ? null : param.mainPost.toString(),
                "newSubPosts", toJson(param.newSubPosts), "updatedSubPosts", toJson(param.updatedSubPosts),
                "deletedSubPosts", toJson(param.deletedSubPosts)).then(ApiClient.toModel(CreatePostsResult.class));
    }

    public static PromisedTask<?, ?, Void> deletePost(String token, long postId) {
        return ApiClient.send(true, r -> r.post.deletePost, "token", token, "postId", postId).then(done());
    }

    public static PromisedTask<?, ?, CompletePost> queryCompletePost(String token, long postId, String sourceType) {
        // Same endpoint as fetchPost, but it sends a sourceType where fetchPost sends the viewer's
        // curUserId.
        return ApiClient.send(false, r -> r.post.queryCompletePostById, "token", token, "postId", postId, "sourceType", sourceType)
                .then(ApiClient.toModel(CompletePost.class));
    }

    /** The post with its sub posts, for the user (curUserId) viewing it. */
    public static PromisedTask<?, ?, CompletePost> fetchPost(String token, long postId, Long curUserId) {
        return ApiClient.send(false, r -> r.post.queryCompletePostById, "token", token, "postId", postId, "curUserId", curUserId)
                .then(ApiClient.toModel(CompletePost.class));
    }

    /** The posts a user reacted to (liked), by target type. */
    public static PromisedTask<?, ?, ListResponse<Post>> fetchPostsByType(String targetType, long userId, Long curUserId, int offset, int limit) {
        // offset and limit page the list; curUserId is the viewing user.
        return ApiClient.send(false, r -> r.post.listLikedTarget, "targetType", targetType, "userId", userId, "curUserId", curUserId,
                "offset", offset, "limit", limit).then(ApiClient.toList(Post.class));
    }

    public static PromisedTask<?, ?, ListResponse<Post>> fetchLooks(long userId, String filter, String lookType, Long curUserId, int offset, int limit) {
        return ApiClient.send(false, r -> r.post.listLookPostByUser, "userId", userId, "filter", filter, "lookType", lookType,
                "curUserId", curUserId, "offset", offset, "limit", limit).then(ApiClient.toList(Post.class));
    }

    /** Horoscope posts, one list per sign. */
    public static PromisedTask<?, ?, ListPostResult> listPosts(Integer categoryId, Integer limit, String nameFilter, long timestamp, Long ageFilter, boolean isRefresh) {
        // The body is first read as a list of strings, each the JSON array of one group. For
        // example, results ["[{..},{..}]", "[{..}]"] yields two inner lists of 2 and 1 posts.
        return ApiClient.send(false, r -> r.post.listPostByHoroscope, "categoryId", categoryId, "limit", limit, "nameFilter", nameFilter,
                "timestamp", timestamp, "ageFilter", ageFilter).then(ApiClient.toList(String.class))
                .then(new PromisedTask<ListResponse<String>, Void, ListPostResult>() {
                    @Override
                    protected ListPostResult run(ListResponse<String> lists) {
                        // Each result is a list of posts, which Model doesn't read into a field of lists.
                        ListPostResult result = new ListPostResult();
                        result.results = new ArrayList<>();
                        for (String list : lists.results) {
                            result.results.add(Model.listFromJsonString(Post.class, list));
                        }
                        return result;
                    }
                });
    }

    public static PromisedTask<?, ?, ListResponse<Post>> listHoroscopes(int limit, String orderBy, String type, long timestamp, Long curUserId, boolean isRefresh) {
        return ApiClient.send(false, r -> r.post.listHoroscope, "limit", limit, "orderBy", orderBy, "type", type,
                "timestamp", timestamp, "curUserId", curUserId).then(ApiClient.toList(Post.class));
    }

    /** The ids of the look posts of a horoscope. */
    public static PromisedTask<?, ?, ListResponse<Long>> listHoroscopeLooks(long horoscopeId) {
        // Same endpoint as listPosts, queried by horoscopeId with type Look. The results parse as
        // Long ids instead of posts.
        return ApiClient.send(false, r -> r.post.listPostByHoroscope, "horoscopeId", horoscopeId, "type", "Look").then(ApiClient.toList(Long.class));
    }

    public static PromisedTask<?, ?, ArrayList<Post.TopKeyword>> listTopKeywords(String token, int limit, int page) {
        // offset is page times limit, so pages count from 0: page 0 starts at 0, and page 2 with
        // limit 20 starts at 40.
        return ApiClient.send(false, r -> r.post.listPostByTopKeyword, "token", token, "limit", limit, "offset", page * limit)
                .then(ApiClient.toList(Post.TopKeyword.class))
                .then(new PromisedTask<ListResponse<Post.TopKeyword>, Void, ArrayList<Post.TopKeyword>>() {
                    @Override
                    protected ArrayList<Post.TopKeyword> run(ListResponse<Post.TopKeyword> list) {
                        // Hands callers the bare list, without the rest of the ListResponse.
                        return list.results;
                    }
                });
    }

    /**
     * A new task on each call. It ignores the response body and resolves to null, for calls whose
     * only result is success or failure.
     */
    static PromisedTask<String, Void, Void> done() {
        return new PromisedTask<String, Void, Void>() {
            @Override
            protected Void run(String body) {
                return null;
            }
        };
    }

    static String toJson(ArrayList<? extends Model> list) {
        // A null list stays null rather than becoming an empty JSON array.
        return list == null ? null : Model.listToJsonArray(list).toString();
    }
}
