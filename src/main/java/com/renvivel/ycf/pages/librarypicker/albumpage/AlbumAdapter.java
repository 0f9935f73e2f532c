/*
 * Backs the album list. A background task reads every album from the database, puts the default
 * album first, and pairs each album with an image id for its cover photo. On the main thread it
 * then swaps the result into the adapter's list. getView reuses an AlbumItemView when the list
 * hands one back, and refreshes its labels and thumbnail only when the cover, count or load state
 * changed. The task reaches the adapter only through a weak reference, so a released adapter is
 * skipped both before queuing and after loading.
 */
package com.renvivel.ycf.pages.librarypicker.albumpage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.common.base.Joiner;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.R;
import com.renvivel.ycf.database.AlbumDao;
import com.renvivel.ycf.database.Album;
import com.renvivel.ycf.database.IdGenerator;
import com.renvivel.ycf.database.ImageDao;
import com.renvivel.ycf.pages.librarypicker.ItemModel;
import com.renvivel.ycf.pages.librarypicker.ItemState;
import com.renvivel.ycf.pages.librarypicker.PickerThumbnailWorker;
import com.pf.common.utility.Log;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * album adapter
 * 相簿清單的資料轉接器
 * 把相簿清單的資料與GUI 做連結用的
 */
public class AlbumAdapter extends BaseAdapter {
    /**
     * Rows shown in the list. After construction they are written only in onPostExecute on the
     * main thread, by clearing and refilling, so getCount and getView see either the whole old
     * list or the whole new one.
     */
    private final ArrayList<AlbumItem> albums;
    // One worker thread, shared by all adapters, runs reloads one after another, in order, so the
    // last load to finish sets the list.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context           context;

    /**
     * Starts with an empty list, so nothing shows until loadAlbums completes.
     */
    public AlbumAdapter(Context context) {
        this.context = context;
        albums = new ArrayList<>();
    }

    /**
     * load albums
     * 把資料庫中所有的專輯 都查詢一次
     * 用thread 作喔~
     * @param adapterReference WeakReference value = AlbumAdapter 要顯示在GUI 上顯示內容
     */
    @SuppressLint("StaticFieldLeak")
    static void loadAlbums(final WeakReference<AlbumAdapter> adapterReference) {
        // Returns at once if the adapter has already been collected, so no query is queued for it.
        final AlbumAdapter adapter = adapterReference.get();
        if (adapter == null) {
            return;
        }

        new AsyncTask<Void, Void, ArrayList<AlbumItem>>() {
            @Override
            protected ArrayList<AlbumItem> doInBackground(Void... arg) {
                ArrayList<AlbumItem> albumItems = new ArrayList<>();
                ImageDao imageDao = DatabaseProvider.getImageDao();
                AlbumDao albumStore = DatabaseProvider.getAlbumDao();

                // The default album is inserted at index 0, so it always heads the list ahead of
                // the albums that getAlbums returns.
                List<Album> albums = albumStore.getAlbums(true);
                albums.add(0, albumStore.getDefaultAlbum());
                for (Album album : albums) {
                    // A failure for one album, including during the insert below, drops only that
                    // album; the others still load.
                    try {
                        long albumLuid = album.getLuid();

                        // When queryImageId finds no image id (-1), a record is inserted through
                        // IdGenerator for this luid and its new id is used, so every listed item
                        // carries an image id.
                        long photoLuid = imageDao.queryImageId(albumLuid);
                        if (photoLuid == -1) {
                            photoLuid = imageDao.insert(new IdGenerator(albumLuid)).getImageId();
                        }

                        albumItems.add(new AlbumItem(album, photoLuid));
                    } catch (Throwable tr) {
                        // 讀取失敗的相簿略過
                    }
                }

                return albumItems;
            }

            @Override
            protected void onPostExecute(ArrayList<AlbumItem> albumItems) {
                // The weak reference is read again because the view may have been released while
                // the query ran; in that case the result is discarded.
                AlbumAdapter adapter = adapterReference.get();
                if (adapter == null) {
                    return;
                }

                Log.info("AlbumViewAdapter", "onPostExecute");
                // The list is refilled in place because the field is final; notifyDataSetChanged
                // then makes the list view call getView again.
                adapter.albums.clear();
                adapter.albums.addAll(albumItems);
                adapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(adapter.executor);
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return getAlbum(position);
    }

    public AlbumItem getAlbum(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the album luid, not the list position.
        return getAlbum(position).getAlbumLuid();
    }

    private AlbumItemView createView(AlbumItem album) {
        Log.debug("AlbumViewAdapter", "_createView");
        AlbumItemView view = new AlbumItemView(context, album);

        // A new row starts a cover load only when the photo id is valid; otherwise no thumbnail
        // request is made.
        if (ItemModel.isValidId(album.getPhotoId())) {
            loadThumbnail(view);
        }

        return view;
    }

    public void updateView(AlbumItemView view, AlbumItem album) {
        Log.debug("AlbumViewAdapter", "updateView");
        AlbumItem oldItem = view.getItem();
        // A recycled row that already shows the same cover and count, and whose thumbnail is
        // loaded or still loading, is left as is, so scrolling does not restart its load. Any
        // other state falls through, and the row is rebound and reloaded.
        if (oldItem.getPhotoId() == album.getPhotoId() &&
                oldItem.getPhotoCount() == album.getPhotoCount() && (
                oldItem.getState() == ItemState.Loaded ||
                oldItem.getState() == ItemState.Loading)) {
            return;
        }

        // setAlbum cancels the old row's image load and rewrites the labels before the new request
        // below starts.
        view.setAlbum(album);
        loadThumbnail(view);
    }

    private void loadThumbnail(AlbumItemView view) {
        // Requests the album-type thumbnail for the item's photo id into the row's image view,
        // with the system thumbnail turned off.
        PickerThumbnailWorker.getInstance(view).loadImage(new PickerThumbnailWorker.ThumbRequestBuilder().setImageId(view.getItem().getPhotoId()).setUseSystemThumb(false).setThumbType(PickerThumbnailWorker.ThumbType.ALBUM_THUMB).build(), view.getImageView());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.debug("AlbumViewAdapter", Joiner.on("").useForNull("null").join(Arrays.asList(new Serializable[]{"[getView] ", "position: ", position, ", convertView: ", Globals.toStringSafe(convertView)})));
        AlbumItem newItem = getAlbum(position);
        Log.debug("AlbumViewAdapter", Joiner.on("").useForNull("null").join(Arrays.asList(new Object[]{"[getView] ", "newItem: ", newItem})));

        // convertView is the recycled row, or null when a new one must be built. The cast holds
        // because this adapter only ever returns AlbumItemView.
        AlbumItemView view = (AlbumItemView) convertView;
        if (view == null) {
            view = createView(newItem);
        } else {
            updateView(view, newItem);
        }

        // The divider is hidden only under the last row. With 4 albums, positions 0 to 2 show it
        // and position 3 gets INVISIBLE, which still keeps its space.
        view.setDividerVisibility(position != getCount() - 1 ? View.VISIBLE : View.INVISIBLE);

        // The album with id -3 shows the bundled sample image. This runs after the thumbnail
        // request above, so that image is set last.
        if (newItem.getAlbumId() == -3L && view != null) {
            view.getImageView().setImageResource(R.drawable.sample_thumbnail);
        }
        return view;
    }
}
