package com.renvivel.ycf.database;

import android.database.Cursor;
import android.provider.MediaStore;

import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The MediaStore's photo buckets as albums, newest photo first. The default album (id -1) holds
 * every photo.
 */
public final class AlbumDao {
    public static final long DEFAULT_ALBUM_ID = -1L;
    /** The picker's album of downloadable sample photos (LibraryViewFragment.openSampleAlbum); it holds none on the device. */
    public static final long SAMPLE_ALBUM_ID = -3L;

    private static final String[] COLUMNS = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};

    /** @param includeEmpty whether albums without photos are listed: the MediaStore lists none, so this adds the sample album */
    public List<Album> getAlbums(boolean includeEmpty) {
        Map<Long, long[]> counts = new LinkedHashMap<>();
        Map<Long, String> names = new LinkedHashMap<>();
        try (Cursor cursor = query(null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                long bucketId = cursor.getLong(1);
                long[] entry = counts.get(bucketId);
                if (entry == null) {
                    counts.put(bucketId, new long[]{0, cursor.getLong(0)});
                    names.put(bucketId, cursor.getString(2));
                    entry = counts.get(bucketId);
                }
                entry[0]++;
            }
        }
        List<Album> albums = new ArrayList<>();
        for (Map.Entry<Long, long[]> bucket : counts.entrySet()) {
            albums.add(new Album(bucket.getKey(), names.get(bucket.getKey()), (int) bucket.getValue()[0], bucket.getValue()[1]));
        }
        if (includeEmpty) {
            albums.add(new Album(SAMPLE_ALBUM_ID, Globals.getInstance().getString(R.string.data_sample_album), 0, -1L));
        }
        return albums;
    }

    public Album getDefaultAlbum() {
        List<Long> ids = getPhotoIds(DEFAULT_ALBUM_ID);
        return new Album(DEFAULT_ALBUM_ID, Globals.getInstance().getString(R.string.common_All_Photos), ids.size(),
                ids.isEmpty() ? -1L : ids.get(0));
    }

    /** @return the album, or null when the MediaStore has no such bucket */
    public Album getAlbum(long albumId) {
        if (albumId == DEFAULT_ALBUM_ID) {
            return getDefaultAlbum();
        }
        for (Album album : getAlbums(false)) {
            if (album.getId() == albumId) {
                return album;
            }
        }
        return null;
    }

    /** The MediaStore ids of the album's photos, newest first. */
    public List<Long> getPhotoIds(long albumId) {
        List<Long> ids = new ArrayList<>();
        try (Cursor cursor = albumId == DEFAULT_ALBUM_ID ? query(null, null)
                : query(MediaStore.Images.ImageColumns.BUCKET_ID + "=?", new String[]{String.valueOf(albumId)})) {
            while (cursor != null && cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        }
        return ids;
    }

    private static Cursor query(String selection, String[] args) {
        return Globals.getInstance().getContentResolver().query(DatabaseProvider.externalImageUri, COLUMNS, selection, args,
                MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
    }
}
