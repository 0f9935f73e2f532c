/*
 * Decodes the chosen MediaStore photo off the main thread and shows it, scaled down by powers of
 * two so its longer side is at most MAX_SIDE. setPhotoId records the id, clears the image and
 * starts a task on the pooled executor. A result is shown only if the fragment is still added and
 * no newer id was set meanwhile. onCreateView must run before setPhotoId, which uses its image
 * view.
 */
package com.renvivel.ycf.pages.librarypicker.photozoompage;

import android.app.Fragment;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvivel.ycf.R;
import com.pf.common.utility.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * One photo of the picker, shown as large as the screen, before it is opened in the editor.
 */
public class PhotoZoomFragment extends Fragment {
    private static final String TAG = "PhotoZoomFragment";
    private static final int MAX_SIDE = 2048;

    private ImageView imageView;
    private long photoId = -1L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_photo_zoom, container, false);
        imageView = (ImageView) v.findViewById(R.id.photoZoomImage);
        return v;
    }

    public long getPhotoId() {
        return photoId;
    }

    /** Shows the MediaStore photo with this id. */
    public void setPhotoId(final long photoId) {
        this.photoId = photoId;
        imageView.setImageDrawable(null);
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return decode(photoId);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Tasks for earlier ids may finish later; comparing with the current id drops
                // their bitmap, so the last request wins.
                if (isAdded() && PhotoZoomFragment.this.photoId == photoId) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private Bitmap decode(long photoId) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size, filling outWidth and outHeight without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            decode(photoId, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // For a 5000 x 3000 photo: 5000/1 and 5000/2 exceed 2048, but 5000/4 = 1250 does not,
            // so the sample size is 4 and the result is about 1250 x 750.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            return decode(photoId, options);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "decode " + photoId, e);
            return null;
        }
    }

    private Bitmap decode(long photoId, BitmapFactory.Options options) throws IOException {
        // The stream is opened anew for each pass because a decode consumes it; try-with-resources
        // closes it.
        try (InputStream in = getActivity().getContentResolver().openInputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoId))) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
