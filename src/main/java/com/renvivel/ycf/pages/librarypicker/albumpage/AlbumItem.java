/*
 * Copies an album's id, luid, display name and photo count when built, so later changes to the
 * Album do not show here.
 */
package com.renvivel.ycf.pages.librarypicker.albumpage;

import com.renvivel.ycf.database.Album;
import com.renvivel.ycf.pages.librarypicker.ItemModel;

/**
 * An album of the album list, with the image of its cover photo.
 */
public class AlbumItem extends ItemModel {
    private final long albumId;
    private final long albumLuid;
    private final String displayName;
    private final int photoCount;

    public AlbumItem(Album album, long photoId) {
        // The cover photo id fills both base fields, so getImageId and getPhotoId both return it
        // for an album.
        super(photoId, photoId);
        albumId = album.getId();
        albumLuid = album.getLuid();
        displayName = album.getDisplayName();
        photoCount = album.getPhotoCount();
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getAlbumLuid() {
        return albumLuid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getPhotoCount() {
        return photoCount;
    }
}
