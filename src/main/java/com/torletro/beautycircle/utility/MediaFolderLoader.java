/*
 * Groups the device's JPEG, PNG and MP4 media from the MediaStore into folders keyed by their
 * parent directory's absolute path, plus a synthetic All folder that collects every item.
 * loadPhotoFolders runs one image query and one video query, feeds each cursor through fillFolders
 * to build the shared map, then sorts every folder newest first and closes both cursors. Each
 * Photo object is shared between its directory's list and the All list.
 */
package com.torletro.beautycircle.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.beautycircle.controller.beans.Photo;
import com.torletro.beautycircle.controller.beans.PhotoFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaFolderLoader {
    /**
     * Returns the folder map, or null when either query gives a null cursor, even if the other
     * query succeeded.
     */
    public static Map<String, PhotoFolder> loadPhotoFolders(Context context) {
        Map<String, PhotoFolder> photoFolders = new HashMap<>();
        // Create Special Folder : All
        PhotoFolder photoFolder = new PhotoFolder();
        // The All entry is keyed by a bare name, which cannot clash with the absolute directory
        // paths used as the other keys; fillFolders expects this entry to be present.
        photoFolder.setName("All");
        photoFolder.setDirPath("All");
        photoFolder.setPhotoList(new ArrayList<Photo>());
        photoFolders.put("All", photoFolder);

        // Search images from media store
        ContentResolver cr = context.getContentResolver();
        Uri pUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Uri vUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] pIMAGE_TYPES = new String[] {
                "image/jpeg", "image/png"
        };

        String[] vVIDEO_TYPES = new String[] {
                "video/mp4"
        };
        // Selection arguments fill the placeholders in order, so the number of question marks must
        // match the length of the MIME type array.
        Cursor pCursor = cr.query(pUri, null,
                MediaStore.Images.Media.MIME_TYPE + " in(?, ?)",
                pIMAGE_TYPES, MediaStore.Images.Media.DATE_MODIFIED  + " desc");
        Cursor vCursor = cr.query(vUri, null,
                MediaStore.Video.Media.MIME_TYPE + " in(?)",
                vVIDEO_TYPES, MediaStore.Video.Media.DATE_MODIFIED  + " desc");

        // Add PICTURE
        try {
        if (pCursor != null && vCursor != null) {
            fillFolders(pCursor, photoFolders);
            // Add VIDEO
            fillFolders(vCursor, photoFolders);
            // Sort
            for (Map.Entry<String, PhotoFolder> entry : photoFolders.entrySet()) {
                // Each query was ordered by date, but video rows are appended after image rows, so
                // the merged lists must be sorted again; the comparator puts larger last-modified
                // values first.
                Collections.sort(entry.getValue().getPhotoList(), new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByLastModified((Photo)o1, (Photo)o2);
                    }

                    public int compareByLastModified(Photo p1, Photo p2) {
                        return p2.getLastModified().compareTo(p1.getLastModified());
                    }
                });
            }
            return photoFolders;
        } else {
            return null;
        }
        } finally {
            // Runs after either return, so both cursors are closed whether the map or null is
            // returned.
            if (pCursor != null) pCursor.close();
            if (vCursor != null) vCursor.close();
        }
    }

    private static void fillFolders(Cursor cursor, Map<String, PhotoFolder> photoFolders) {
        // Column indexes are looked up once per cursor; the MediaColumns names are shared by the
        // image and video tables, so one method serves both cursors.
        int columnIndexData = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        int columnIndexDateModified = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
        int columnIndexMimeType = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
        if (cursor.moveToFirst()) {
            do {
                /// 1. Get all variables
                String data = cursor.getString(columnIndexData);
                Long dateModified = cursor.getLong(columnIndexDateModified);
                String mimeType = cursor.getString(columnIndexMimeType);
                // Inside a do-while, continue jumps to the moveToNext condition, so skipped rows
                // do not stall the loop.
                if (data == null) continue;

                File file = new File(data);
                File parentFile = file.getParentFile();
                if (parentFile == null) continue;

                /// 2. Check folder name
                String parentFolderAbsolutePath = parentFile.getAbsolutePath();
                // Already contain folder, add only
                if (photoFolders.containsKey(parentFolderAbsolutePath)) {
                    // The same Photo object goes into its directory list and into All, so a change
                    // made through one list is seen in both.
                    Photo photos = new Photo(data);
                    photos.setLastModified(dateModified);
                    photos.setVideo(isVideoMime(mimeType));
                    photoFolders.get(parentFolderAbsolutePath).getPhotoList().add(photos);

                    //4.1 special folder add all
                    photoFolders.get("All").getPhotoList().add(photos);
                } else {
                    // New folder
                    PhotoFolder photoFolder = new PhotoFolder();
                    List<Photo> photos = new ArrayList<>();

                    //2.1 add this photo to this folder
                    Photo photo = new Photo(data);
                    photo.setLastModified(dateModified);
                    photo.setVideo(isVideoMime(mimeType));
                    photos.add(photo);

                    // Complete photo folder information
                    photoFolder.setPhotoList(photos);
                    photoFolder.setDirPath(parentFolderAbsolutePath);
                    // The display name is the last path segment: for
                    // /storage/emulated/0/DCIM/Camera the text after the last separator gives
                    // Camera.
                    photoFolder.setName(parentFolderAbsolutePath.substring(
                            parentFolderAbsolutePath.lastIndexOf(File.separator) + 1,
                            parentFolderAbsolutePath.length()));

                    //2.2 add this photo folder to map
                    photoFolders.put(parentFolderAbsolutePath, photoFolder);

                    //4. special folder add all
                    photoFolders.get("All").getPhotoList().add(photo);
                }
            } while(cursor.moveToNext());
        }
    }

    private static boolean isVideoMime(String mime) {
        // True only for the single video type queried, so every video-cursor row is marked as
        // video and no image row is.
        return mime.equals("video/mp4");
    }
}
