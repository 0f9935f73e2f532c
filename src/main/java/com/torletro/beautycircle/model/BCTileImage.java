/*
 * Keeps two cached lists of photo URI strings in CacheDatabase: one edited post by post through
 * addPhoto and removePhoto, and one rebuilt from a batch of posts by updateDiscoverImages. Each
 * update runs inside a started PromisedTask. The task reads the cached text, parses it with
 * Model.modelFromJsonString, changes the list and writes toString() back under the same key.
 * findPhotoUri picks the URI on every path. Only the discover rebuild tracks its running task,
 * under sLock, so that a newer batch cancels an older one. Exceptions are printed and swallowed.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;
import com.pf.common.database.CacheDatabase;
import com.pf.common.utility.Log;
import com.pf.common.utility.ObjectUtils;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

public class BCTileImage extends Model {
    /**
     * Cap for the discover list only; the per-post list in addPhoto uses its own cap of four.
     */
    public static final int MAX_TILE_DISCOVER_IMAGE_COUNT = 5;
    public ArrayList<String> imageList;

    /**
     * Task started by the latest updateDiscoverImages call, or null once it has resolved;
     * cancelled and cleared under sLock.
     */
    private static PromisedTask<?, ?, ?> sPendingTask = null;
    private static final Object sLock = new Object();

    /**
     * Deletes both cached lists, so the next addPhoto starts from an empty list.
     */
    public static void clearCustomKeys() {
        CacheDatabase.getStore().deleteCache("CUSTOM_KEY_BC_TILE_IMAGE");
        CacheDatabase.getStore().deleteCache("CUSTOM_KEY_BC_TILE_IMAGE_FROM_DISCOVER");
    }

    /**
     * Null posts are ignored at once; otherwise the work runs inside a started task and the call
     * does not wait for it.
     */
    public static void addPhoto(final Post post) {
        if (post == null) {
            return;
        }
        final PromisedTask<Void, Void, Void> task = new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void param) {
                try {
                    Uri uriPhoto = findPhotoUri(post);
                    if (uriPhoto == null) {
                        Log.debug("Can't find photo.");
                    } else {
                        String strUri = uriPhoto.toString();
                        String cacheString = ObjectUtils.nullToEmpty(CacheDatabase.getStore().getDataById("CUSTOM_KEY_BC_TILE_IMAGE"));
                        // A missing entry and an empty stored string both start from a fresh
                        // object with no list.
                        BCTileImage tileImage = cacheString.isEmpty() ? new BCTileImage() : Model.modelFromJsonString(BCTileImage.class, cacheString);
                        if (tileImage.imageList == null) {
                            tileImage.imageList = new ArrayList<String>();
                        }
                        // The list works as a queue of recent URIs capped at four: with [a, b, c,
                        // d] stored, adding e drops a at index 0 and gives [b, c, d, e], while
                        // adding c again changes nothing.
                        if (!tileImage.imageList.contains(strUri)) {
                            final int EXIST_IMAGE_MAX_COUNT = 4;
                            if (tileImage.imageList.size() == EXIST_IMAGE_MAX_COUNT) {
                                tileImage.imageList.remove(0);
                            }
                            tileImage.imageList.add(strUri);
                            Log.debug("Add photo :" + strUri);
                        } else {
                            Log.debug("The photo already is in image list.");
                        }
                        // Written back even when the URI was already present.
                        CacheDatabase.getStore().putData("CUSTOM_KEY_BC_TILE_IMAGE", tileImage.toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.start(null);
    }

    /**
     * Works like addPhoto but removes only the first occurrence of the post's URI, and writes the
     * cache only when something was removed.
     */
    public static void removePhoto(final Post post) {
        if (post == null) {
            return;
        }

        final PromisedTask<Void, Void, Void> task = new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void param) {
                try {
                    Uri uriPhoto = findPhotoUri(post);
                    if (uriPhoto == null) {
                        Log.debug("Can't find photo.");
                    } else {
                        String strUri = uriPhoto.toString();
                        String cacheString = ObjectUtils.nullToEmpty(CacheDatabase.getStore().getDataById("CUSTOM_KEY_BC_TILE_IMAGE"));
                        BCTileImage tileImage = cacheString.isEmpty() ? new BCTileImage() : Model.modelFromJsonString(BCTileImage.class, cacheString);
                        if (tileImage.imageList != null && tileImage.imageList.contains(strUri)) {
                            int indexOfStrUri = tileImage.imageList.indexOf(strUri);
                            tileImage.imageList.remove(indexOfStrUri);
                            CacheDatabase.getStore().putData("CUSTOM_KEY_BC_TILE_IMAGE", tileImage.toString());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        task.start(null);
    }

    /**
     * Returns the original URL from the chosen file's metadata, or null when the post has no
     * files, no suitable file or no metadata. Without a redirect URI it prefers getFirstPhoto and
     * falls back to findPhotoFile; with a redirect URI it uses only the findPhotoFile result.
     */
    private static Uri findPhotoUri(Post post) {
        Uri uriPhoto = null;
        if (post != null && post.attachments != null && post.attachments.files != null && post.attachments.files.size() > 0) {
            PostBase.PostAttachmentFile uriFile = post.attachments.getFirstPhoto();
            PostBase.PostAttachmentFile fallbackFile = post.attachments.findPhotoFile();
            if (uriFile == null) {
                uriFile = fallbackFile;
            }
            FileMetadata metaData = null;
            Uri redirectUri = post.getRedirectUri();
            if (redirectUri == null && uriFile != null) {
                metaData = uriFile.getFileMetadata();
            } else if (redirectUri != null && fallbackFile != null) {
                metaData = fallbackFile.getFileMetadata();
            }
            if (metaData != null) {
                uriPhoto = metaData.originalUrl;
            }
        }
        return uriPhoto;
    }

    /**
     * Replaces the discover list with the URIs of the first posts that have photos, in list order,
     * up to MAX_TILE_DISCOVER_IMAGE_COUNT. For seven posts where the second has no photo, posts
     * one, three, four, five and six supply the five entries. A null or empty argument leaves the
     * cache untouched, while a batch with no photos stores an empty list.
     */
    public static void updateDiscoverImages(final ArrayList<Post> posts) {
        if (posts == null || posts.size() == 0) {
            return;
        }

        // Cancelling the previous task keeps an older batch from overwriting the result of a newer
        // one.
        synchronized (sLock) {
            if (sPendingTask != null) {
                sPendingTask.cancel();
                sPendingTask = null;
            }
        }

        sPendingTask = new PromisedTask<Void, Void, Void>() {
            @Override
            protected Void run(Void param) {
                try {
                    BCTileImage tileImage = new BCTileImage();
                    tileImage.imageList = new ArrayList<String>();
                    for (Post post : posts) {
                        Uri uriPhoto = findPhotoUri(post);
                        if (uriPhoto == null) {
                            Log.debug("Can't find photo.");
                        } else {
                            String strUri = uriPhoto.toString();
                            tileImage.imageList.add(strUri);
                            // Posts after the size limit is reached are not examined.
                            if (tileImage.imageList.size() >= MAX_TILE_DISCOVER_IMAGE_COUNT) {
                                break;
                            }
                        }
                    }
                    CacheDatabase.getStore().putData("CUSTOM_KEY_BC_TILE_IMAGE_FROM_DISCOVER", tileImage.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            // Clearing the reference after completion leaves later calls no finished task to
            // cancel.
            @Override
            protected synchronized void resolve(Void result) {
                super.resolve(result);
                synchronized (sLock) {
                    sPendingTask = null;
                }
            }
        };
        sPendingTask.start(null);
    }
}
