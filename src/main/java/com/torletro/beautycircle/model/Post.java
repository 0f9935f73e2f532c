/*
 * Extends PostBase, whose attachments, tags, lastModified, extLookUrl and lookType it reads, with
 * feed fields, and derives media addresses, counts and flags from them. It is cacheable under
 * "Post_" plus its id. The static methods return PromisedTask chains: load reads the local
 * database, and query fetches a complete post and keeps its main post. The list methods send
 * ApiClient requests and turn the body into a ListResponse or an EventResultList of posts.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.torletro.beautycircle.model.database.dao.PostDao;
import com.torletro.beautycircle.model.network.ApiClient;
import com.torletro.beautycircle.model.network.NetworkCommon;
import com.torletro.beautycircle.model.network.NetworkPost;
import com.renvivel.model.Cache;
import com.renvivel.model.Model;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.Date;

/** A beauty-circle post: its creator, content, attachments, tags and counts. */
public class Post extends PostBase implements Cache.Cacheable {
    public Long postId;
    public Creator creator;
    public String title;
    public String postType;
    public String postSource;
    public String feedSource;
    public ArrayList<Long> circleIds;
    public ArrayList<CircleBasic> circles;
    public React react;

    /** A SKU as a post shows it. */
    public static class SkuInfo extends Sku.SkuInfo {
    }

    /** A trending tag and the photos of its latest posts. */
    public static class TopKeyword extends Model {
        public String tag;
        public ArrayList<PostPhoto> posts;
    }

    /** Who reacted to a post in the feed, and how ("Like", "Comment", "CirIn"). */
    public static class React extends Model {
        public String type;
        public Info info;

        public static class Info extends Model {
            public String actKey;
            public Long count;
            public ArrayList<Creator> issuers;
        }
    }

    /**
     * For example, 42 gives "Post_42". getCacheKey uses this, so lookups by id and saved entries
     * agree.
     */
    public static String toCacheId(long postId) {
        return "Post_" + postId;
    }

    @Override
    public String getCacheKey() {
        // A post without an id has no cache key.
        return postId == null ? null : toCacheId(postId);
    }

    @Override
    public Cache toCache() {
        Cache cache = new Cache();
        cache.id = getCacheKey();
        // Without a modification time, the current time is stored instead.
        cache.lastModified = lastModified != null ? lastModified : new Date();
        cache.type = Post.class.getName();
        cache.data = toString();
        return cache;
    }

    /**
     * Returns the first non-null file whose type equals the given one exactly, with case counted,
     * or null when there are no attachments or files.
     */
    private PostAttachmentFile firstFile(String fileType) {
        if (attachments != null && attachments.files != null) {
            for (PostAttachmentFile file : attachments.files) {
                if (file != null && fileType.equals(file.fileType)) {
                    return file;
                }
            }
        }
        return null;
    }

    public Uri getImageUri() {
        // Which photo counts is decided by PostBase's findPhotoFile.
        PostAttachmentFile photo = attachments == null ? null : attachments.findPhotoFile();
        return photo == null ? null : photo.fileUri;
    }

    public Uri getThumbnailUri() {
        // There is no separate thumbnail; the image address is returned.
        return getImageUri();
    }

    public int getImageCount() {
        int count = 0;
        if (attachments != null && attachments.files != null) {
            for (PostAttachmentFile file : attachments.files) {
                // Only "Photo" entries are counted. Videos, other types and null entries are
                // skipped.
                if (file != null && "Photo".equals(file.fileType)) {
                    count++;
                }
            }
        }
        return count;
    }

    public Uri getVideoUri() {
        PostAttachmentFile video = firstFile("Video");
        return video == null ? null : video.fileUri;
    }

    public Model.Size getVideoSize() {
        PostAttachmentFile video = firstFile("Video");
        // With no video, the size keeps whatever Model.Size starts with.
        Model.Size size = new Model.Size();
        if (video != null) {
            FileMetadata metadata = video.getFileMetadata();
            size.width = metadata.width;
            size.height = metadata.height;
        }
        return size;
    }

    /** The video's address for a video post, else the image's. */
    public String getMediaUrl() {
        // A post with both a video and a photo gives the video's address.
        Uri uri = getVideoUri() != null ? getVideoUri() : getImageUri();
        return uri == null ? null : uri.toString();
    }

    /** The metadata of the main attachment (the photo, or the first file). */
    public FileMetadata getMetadata() {
        PostAttachmentFile file = attachments == null ? null : attachments.findPhotoFile();
        // With no photo, the first file of any type is used.
        if (file == null && attachments != null && attachments.files != null && !attachments.files.isEmpty()) {
            file = attachments.files.get(0);
        }
        // With no file, an empty FileMetadata is returned, so callers get an object rather than
        // null.
        return file == null ? new FileMetadata() : file.getFileMetadata();
    }

    /** The link a link post opens: its redirect address. */
    public Uri getLinkUri() {
        return getRedirectUri();
    }

    /** 1 when the post opens its link, as its metadata says. */
    public Integer getLinkType() {
        return getUseRedirect();
    }

    public Uri getTryLookUri() {
        // Null or empty gives null; any other text is parsed as it is.
        return extLookUrl == null || extLookUrl.isEmpty() ? null : Uri.parse(extLookUrl);
    }

    public Uri getTryLink() { return getTryLookUri(); }

    /** A post without photos, such as a rating-only review: it has no sub posts to update. */
    public boolean isMainPostOnly() {
        // Null attachments or a null file list count as having no files.
        return attachments == null || attachments.files == null || attachments.files.isEmpty();
    }

    public String getLookType() {
        return lookType == null ? null : lookType.toString();
    }

    public String getLiveStatus() {
        // Null when the post has no live tag.
        return tags != null && tags.liveTag != null ? tags.liveTag.status : null;
    }

    public boolean isSoldOut() {
        // A null isSoldOut counts as not sold out.
        return tags != null && tags.buyableTag != null && Boolean.TRUE.equals(tags.buyableTag.isSoldOut);
    }

    public String getEventLocale() {
        // Only the first special event's locale is used.
        return tags != null && tags.specEvts != null && !tags.specEvts.isEmpty() ? tags.specEvts.get(0).locale : null;
    }

    public String getSourceInfo() {
        return postSource;
    }

    /** The category a post is counted under: its look tag, else its post type. */
    public String getCategoryProperty() {
        // A look tag, when present, overrides the post type.
        return tags != null && tags.lookTag != null ? tags.lookTag : postType;
    }

    public String getFeedSource() {
        return feedSource;
    }

    /** Live posts take no likes. */
    public boolean isLikeDisabled() {
        // Any live tag disables likes, whatever its status.
        return tags != null && tags.liveTag != null;
    }

    /** The post as the local cache holds it; fails when it is not there. */
    public static PromisedTask<?, ?, Post> load(final long postId) {
        return new PromisedTask<Void, Void, Post>() {
            @Override
            protected Post run(Void v) {
                // The lookup runs inside the task, in the database layer's PostDao.
                return new PostDao().getPost(postId);
            }
        }.start(null);
    }

    /** The post from the server. */
    public static PromisedTask<?, ?, Post> query(long postId) {
        return NetworkPost.queryCompletePost(null, postId, null).then(new PromisedTask<CompletePost, Void, Post>() {
            @Override
            protected Post run(CompletePost completePost) {
                // A null complete post gives a null post.
                return completePost == null ? null : completePost.mainPost;
            }
        });
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<Post>> listCirclePosts(Long circleId, Long circleTypeId, String defaultType, String token,
            String cacheKey, Long curUserId, String pageCursor, String nextCursor, int limit) {
        // The next cursor is sent under the name "next", along with the circle, type, default type
        // and user values.
        return ApiClient.send(false, r -> r.post.listPostByCircle, "circleId", circleId, "circleTypeId", circleTypeId, "defaultType", defaultType,
                "curUserId", curUserId, "next", nextCursor, "limit", limit).then(ApiClient.toList(Post.class));
    }

    public static PromisedTask<?, ?, NetworkCommon.EventResultList<Post>> listFollowingPosts(Long userId, String nextCursor, int limit) {
        // The cursor is sent as "seq", and the body is parsed as an event result list of posts.
        return ApiClient.send(true, r -> r.feed.listMyFeed, "userId", userId, "seq", nextCursor, "limit", limit)
                .then(new PromisedTask<String, Void, NetworkCommon.EventResultList<Post>>() {
                    @Override
                    protected NetworkCommon.EventResultList<Post> run(String body) {
                        return new NetworkCommon.EventResultList<>(Post.class, body);
                    }
                });
    }

    /** The trending posts (sourceType "trending"), or the posts of a category (a circle type). */
    public static PromisedTask<?, ?, NetworkCommon.ListResponse<Post>> listPosts(String token, Long categoryId, String sourceType, String keyword,
            String cacheKey, Long curUserId, String pageCursor, String nextCursor, int limit) {
        // For example, a null categoryId with sourceType "trending" lists trending posts. A
        // categoryId of 5 goes to listCirclePosts with circleId null, circleTypeId 5, and
        // sourceType as defaultType.
        if (categoryId == null) {
            return ApiClient.send(false, r -> r.post.listTrending, "source", sourceType, "curUserId", curUserId, "next", nextCursor,
                    "limit", limit).then(ApiClient.toList(Post.class));
        }
        return listCirclePosts(null, categoryId, sourceType, token, cacheKey, curUserId, pageCursor, nextCursor, limit);
    }

    /** The posts of a special event, with the event's title and colors. */
    public static PromisedTask<?, ?, NetworkCommon.EventResultList<Post>> listEventPosts(String eventSource, Long eventId, Long curUserId, String nextCursor, int limit) {
        // eventSource is sent under the name "source".
        return ApiClient.send(false, r -> r.post.listPostBySpecEvt, "source", eventSource, "eventId", eventId, "curUserId", curUserId,
                "next", nextCursor, "limit", limit)
                .then(new PromisedTask<String, Void, NetworkCommon.EventResultList<Post>>() {
                    @Override
                    protected NetworkCommon.EventResultList<Post> run(String body) {
                        return new NetworkCommon.EventResultList<>(Post.class, body);
                    }
                });
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<Post>> listLookPosts(String lookType, String source, String token, Long curUserId, int offset, int limit) {
        // Pages by offset and limit rather than by a cursor.
        return ApiClient.send(false, r -> r.post.listPostByLookType, "lookType", lookType, "source", source, "curUserId", curUserId,
                "offset", offset, "limit", limit).then(ApiClient.toList(Post.class));
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<Post>> fetchRelatedPosts(long postId, String token, Long curUserId, int offset, int limit) {
        // Related posts are also paged by offset.
        return ApiClient.send(false, r -> r.post.listRelatedPost, "postId", postId, "curUserId", curUserId, "offset", offset, "limit", limit)
                .then(ApiClient.toList(Post.class));
    }

    public static PromisedTask<?, ?, NetworkCommon.ListResponse<Post>> fetchProductReviews(long skuId, int offset, int limit) {
        // Reviews of one SKU, paged by offset.
        return ApiClient.send(false, r -> r.post.listPostBySku, "skuId", skuId, "offset", offset, "limit", limit).then(ApiClient.toList(Post.class));
    }
}
