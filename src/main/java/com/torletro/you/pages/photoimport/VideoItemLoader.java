/*
 * Builds a VideoItem from a shared uri. It resolves the uri to a file, reads the length and size
 * with MediaMetadataRetriever and saves the first frame as a JPEG thumbnail in the module's media
 * folder. It records each new item's path by its id so that getVideoPath can return it later.
 */
package com.torletro.you.pages.photoimport;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.torletro.you.utility.FileUtility;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Makes a VideoItem of a shared video: its path, length and size from the file, and a thumbnail
 * frame saved beside the module's media.
 */
public class VideoItemLoader {
    private final Context context;
    /**
     * Kept only in memory, for the items this loader has made.
     */
    private final java.util.Map<Long, String> paths = new java.util.HashMap<>();

    public VideoItemLoader(Context context) {
        this.context = context;
    }

    public VideoItem loadVideoItem(Uri uri) {
        String path = FileUtility.getRealPath(context, uri);
        // Returns no item when neither the media store nor the uri gives a path.
        if (path == null) {
            return null;
        }
        long id = FileUtility.generateId();
        String title = new File(path).getName();
        long duration = 0;
        int width = 0;
        int height = 0;
        String thumbPath = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Each metadata string goes through parse, so a missing or unreadable value becomes 0
            // rather than an error.
            duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            width = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            // Takes the frame at time 0 and saves it as thumb_<id>.jpg at JPEG quality 90.
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame != null) {
                File thumb = new File(FileUtility.getMediaFilePath(context, "thumb_" + id) + ".jpg");
                try (FileOutputStream out = new FileOutputStream(thumb)) {
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                // Set only after the file is written, so a failed write leaves the item without a
                // thumbnail.
                thumbPath = thumb.getPath();
            }
        } catch (Exception ignored) {
        } finally {
            try {
                // Released in finally even when reading fails, and errors from release are
                // ignored.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        // The path is recorded and the item returned even when the metadata could not be read.
        // Such an item has length 0 and fails VideoItem.isValid.
        paths.put(id, path);
        return new VideoItem("", id, path, thumbPath, title, duration, false, width, height);
    }

    /**
     * The file of a video this loader made, or "" for an unknown id.
     */
    public String getVideoPath(long id) {
        String path = paths.get(id);
        return path == null ? "" : path;
    }

    /**
     * A null or non-numeric string makes parseLong throw, and the result is then 0.
     */
    private static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }
}
