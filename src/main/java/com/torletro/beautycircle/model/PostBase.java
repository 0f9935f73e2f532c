/*
 * Abstract post model carrying text content, counters, tags and file attachments, plus helpers
 * that read those attachments. Each attachment file stores its metadata as a raw JSON string,
 * which getFileMetadata parses on first use and caches. getRedirectUri and getUseRedirect walk the
 * attachment files in list order and read that parsed metadata. extractTags pulls hashtags from
 * content through the shared static Extractor and stores them in tags. hasPhoto combines two
 * searches over the same files list.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;
import com.pf.common.utility.HtmlUtils;
import com.pf.common.utility.Log;
import com.twitter.Extractor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class PostBase extends Model {
    public static class PostAttachmentFile extends Model {
        public Long fileId;
        public Uri fileUri;
        public String fileType = null;
        public Long downloadCount = null;
        public String metadata = null;
        /**
         * Parsed form of metadata, set on the first successful getFileMetadata call and not reset
         * if metadata changes afterwards.
         */
        private FileMetadata cachedMetadata = null;

        //get FileMetadata
        public FileMetadata getFileMetadata() {
            // Parsing runs once per file. When it yields null, a new empty FileMetadata is
            // returned and nothing is cached, so the next call parses again.
            if(cachedMetadata == null) {
                cachedMetadata = modelFromJsonString(FileMetadata.class, metadata);
                if(cachedMetadata == null) {//if the json parse fail
                    return new FileMetadata();//return empty item as default
                }
            }
            return cachedMetadata;
        }
    }

    public static class PostAttachments extends Model {
        public ArrayList<PostAttachmentFile> files = null;

        /**
         * True if either search finds an entry whose fileType is exactly "Photo"; the comparison
         * is case-sensitive.
         */
        public boolean hasPhoto() {
            return (getFirstPhoto() != null || findPhotoFile() != null);
        }

        public PostAttachmentFile getFirstPhoto() {
            if (files != null) {
                for (PostAttachmentFile file : files) {
                    // Putting the constant first keeps a null fileType from throwing, and the
                    // earliest match wins.
                    if ("Photo".equals(file.fileType)) {
                        return file;
                    }
                }
            }
            return null;
        }

        // Like getFirstPhoto, but also skips null entries
        public PostAttachmentFile findPhotoFile() {
            if (files != null) {
                PostAttachmentFile photoFile = null;
                for (PostAttachmentFile file : files) {
                    // The photoFile == null test keeps the first match, so later photos never
                    // replace it, although the loop still visits every entry.
                    if (file != null && file.fileType != null &&
                            (photoFile == null && file.fileType.equals("Photo"))) {
                        photoFile = file;
                    }
                }

                if(photoFile != null)
                    return photoFile;
            }
            return null;
        }

    }

    public static class PostAttachmentLook extends Model {
        public Long lookId;
    }

    /**
     * One Extractor instance is shared by every PostBase object.
     */
    public static Extractor extractor = new Extractor();

    public Date lastModified;
    public Long subPostId;
    public String content;
    public LookType lookType;
    public String extLookUrl;
    public PostAttachments attachments;
    public Long likeCount;
    public Long votedCount;
    public Long circleInCount;
    public Long commentCount;
    public Long videoViewCount;
    public Boolean isLiked;
    public Boolean isCircled;
    public Tags tags;
    public Integer joinCount;
    public Long lookDownloadCount;

    public void extractTags() {
        List<String> userTagsList = extractor.extractHashtags(content);
        // A Tags object is created even when content has no hashtags.
        if (tags == null) {
            tags = new Tags();
        }
        // userDefTags is typed ArrayList, so the list is stored only when extractHashtags returns
        // that type; otherwise the earlier userDefTags value stays.
        if (userTagsList instanceof ArrayList<?>) {
            tags.userDefTags = (ArrayList<String>) userTagsList;
        }
    }

    // Returns the first non-empty redirect url; stops at the first attachment without metadata
    public Uri getRedirectUri() {
        if (attachments != null && attachments.files != null) {
            for (PostAttachmentFile file : attachments.files) {
                // Files whose redirectUrl is empty are skipped, but a file with null metadata ends
                // the search even if later files have metadata.
                if(file.metadata != null) {
                    Uri url = file.getFileMetadata().redirectUrl;
                    if(!HtmlUtils.isEmpty(url)) {
                        if(url.getScheme() == null) {
                            Uri newUrl = Uri.parse("http://" + url);
                            if (newUrl != null) {
                                Log.debug(String.format(Locale.US,
                                        "add Http scheme, original url: (%s), new url (%s)",
                                        url.toString(), newUrl.toString()));
                                url = newUrl;
                            }
                        }
                        // A URL whose string form is empty yields null rather than an empty Uri.
                        return url.toString().isEmpty() ? null : url;
                    }
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    // Returns the first non-null useRedirect; stops at the first attachment without metadata
    public Integer getUseRedirect() {
        if (attachments != null && attachments.files != null) {
            for (PostAttachmentFile file : attachments.files) {
                if(file.metadata != null) {
                    Integer useRedirect = file.getFileMetadata().useRedirect;
                    // A file with metadata but no useRedirect value is skipped, and the loop moves
                    // on to the next file.
                    if (useRedirect != null) {
                        return useRedirect;
                    }
                } else {
                    return null;
                }
            }
        }

        return null;
    }
}
