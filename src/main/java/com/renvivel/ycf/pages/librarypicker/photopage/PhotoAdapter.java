/*
 * Backs the photo grid of one album. loadPhotos queries the album's photo ids on a background
 * thread and pairs each with an image id, creating one when it is missing. On the main thread it
 * then replaces the list, notifies the grid and scrolls to the requested position. getView builds
 * a new PhotoItemView and starts its thumbnail load, or rebinds a recycled one. The task reaches
 * the adapter only through a weak reference, so a released adapter ends the load early or drops
 * its result.
 */
package com.renvivel.ycf.pages.librarypicker.photopage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.database.IdGenerator;
import com.renvivel.ycf.database.ImageDao;
import com.renvivel.ycf.pages.librarypicker.ItemState;
import com.renvivel.ycf.pages.librarypicker.PickerThumbnailWorker;
import com.pf.common.utility.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * photo adapter
 * 把相簿內的圖片 與 GUI 相關資料整併起來的轉接器
 */
public class PhotoAdapter extends BaseAdapter {
    /**
     * Grid contents. After construction they are written only in showPhotos on the main thread, by
     * clearing and refilling.
     */
    private final ArrayList<PhotoItem> photos;
    // One worker thread, shared by all adapters, runs loads one after another, in order, so the
    // last one to finish sets the list.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The grid this adapter feeds. It supplies the context for new cells and is scrolled after
     * each load.
     */
    private final PhotoView photoView;

    /**
     * The activity argument is not kept.
     */
    public PhotoAdapter(Activity activity, PhotoView photoView) {
        this.photoView = photoView;
        this.photos = new ArrayList<>();
    }

    /**
     * load all photos
     */
    @SuppressLint("StaticFieldLeak")
    static void loadPhotos(final long albumId, final int position, final WeakReference<PhotoAdapter> adapterReference) {
        final PhotoAdapter adapter = adapterReference.get();
        if (adapter == null) {
            return;
        }

        // A raw AsyncTask, so onPostExecute casts its value to the type showPhotos takes; it is
        // started with no parameters.
        new AsyncTask() {
            /**
             * query all photos
             * @return result list
             */
            protected ArrayList<PhotoItem> queryPhotos(Void... arg) {
                ArrayList<PhotoItem> photoItems = new ArrayList<>();
                ImageDao imageDao = DatabaseProvider.getImageDao();

                // Each photo id of the album is looked up for its image id. If the result is -1, a
                // record is inserted for the photo id and its new id is used. A photo whose lookup
                // or insert throws is dropped, and the rest still load.
                for (long photoId : DatabaseProvider.getAlbumDao().getPhotoIds(albumId)) {
                    try {
                        long imageId = imageDao.queryImageId(photoId);
                        if (imageId == -1L) {
                            imageId = imageDao.insert(new IdGenerator(photoId)).getImageId();
                        }
                        // Each item keeps both ids: the image id keys the thumbnail request, and
                        // the photo id is the item's id.
                        photoItems.add(new PhotoItem(imageId, photoId));
                    } catch (Throwable e) {
                        // 讀取失敗的圖片略過
                    }
                }
                return photoItems;
            }

            /**
             * 把結果資料 更新給GUI 顯示
             * @param photoItems 要顯示的項目列表
             */
            protected void showPhotos(ArrayList<PhotoItem> photoItems) {
                PhotoAdapter adapter = adapterReference.get();
                if (adapter == null) {
                    return;
                }

                adapter.photos.clear();
                adapter.photos.addAll(photoItems);
                adapter.notifyDataSetChanged();
                // The grid scrolls after the notify, so the selection applies to the new contents.
                adapter.photoView.setSelection(position);
            }

            @Override
            protected Object doInBackground(Object[] arg) {
                // queryPhotos is called with no arguments; its varargs parameter is not used.
                return queryPhotos();
            }

            @Override
            protected void onPostExecute(Object arg) {
                // This unchecked cast holds because doInBackground only returns the list built by
                // queryPhotos.
                showPhotos((ArrayList<PhotoItem>) arg);
            }
        }.executeOnExecutor(adapter.executor);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return getPhoto(position);
    }

    public PhotoItem getPhoto(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the photo id, not the position.
        return getPhoto(position).getPhotoId();
    }

    private PhotoItemView createView(PhotoItem photo) {
        Log.debug("PhotoViewAdapter", "_createView");

        // Every new cell starts its thumbnail load at once, with no id validity check.
        PhotoItemView view = new PhotoItemView(photoView.getContext(), photo);
        loadThumbnail(view);
        return view;
    }

    /**
     * 把傳入的參數 photo 資料更新到 view去
     * @param view pass in photo item view
     * @param photo need refresh item
     */
    public void updateView(PhotoItemView view, PhotoItem photo) {
        Log.debug("PhotoViewAdapter", "_updateView");

        PhotoItem oldItem = view.getItem();
        // A recycled cell that shows the same photo and whose thumbnail is loaded or still loading
        // is kept as is, so scrolling back does not restart the load. Otherwise the cell is
        // rebound and a new load starts.
        if (oldItem.getPhotoId() == photo.getPhotoId() && (
                oldItem.getState() == ItemState.Loaded ||
                oldItem.getState() == ItemState.Loading)) {
            return;
        }

        view.setPhoto(photo);
        loadThumbnail(view);
    }

    /**
     * 把view 參數圖片item 的縮圖 跑去載入進來
     * @param view item view
     */
    private void loadThumbnail(PhotoItemView view) {
        // The thumbnail request is keyed by image id.
        PickerThumbnailWorker.getInstance(view).loadImage(new PickerThumbnailWorker.ThumbRequestBuilder().setImageId(view.getItem().getImageId()).setUseSystemThumb(false).setThumbType(PickerThumbnailWorker.ThumbType.PHOTO_THUMB).build(), view.getImageView());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoItem item = getPhoto(position);

        // This adapter only returns PhotoItemView, so a recycled cell can be cast.
        PhotoItemView view = (PhotoItemView) convertView;
        if (view == null) {
            view = createView(item);
        } else {
            updateView(view, item);
        }

        return view;
    }
}
