/*
 * Writes edited photos to JPEG or PNG files and registers photo and video files with the
 * MediaStore, then looks up the photo's id in the image database. Each new file gets a unique,
 * time-stamped name in a save folder chosen from preferences. Photo work runs on one shared
 * single-thread executor. Outcomes reach callers through an ExportListener, which is used as
 * given, wrapped to run on the main thread, or wrapped to complete a SettableFuture. Buffers going
 * out of the view engine are copies, so the code that fetches one also releases it.
 */
package com.renvivel.ycf.masteraccess;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.support.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.torletro.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.torletro.youcammakeup.jniproxy.UIImageOrientation;
import com.renvivel.ycf.DatabaseProvider;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.kernelctrl.PreferenceHelper;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.setting.PhotoQuality;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Saves edited photos and recorded videos into the gallery folder and registers them with the
 * MediaStore and the image database. Photos are named "YCF_<date>_<time>.jpg" (".png" for circle
 * cut-outs) and videos "YCF_<date>_<time>.mp4".
 */
public class Exporter {
    private static final String TAG = "Exporter";
    private static final String FOLDER_NAME = "YCF";
    private static final String FILE_PREFIX = "YCF_";
    /**
     * Tasks queued here run one after another in the order submitted, so a later save's newFile
     * already sees the file an earlier save wrote.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public interface ExportListener {
        void onError(Error error);

        void onCancel();

        /**
         * Does nothing by default; it is reached only through the default onComplete.
         */
        default void onSuccess(ExportResult result) {
        }

        /** Called when the export is done; by default it reports the result to onSuccess. */
        default void onComplete(ExportResult result) {
            onSuccess(result);
        }
    }

    public static class ExportOptions {
    }

    public static final class ExportResult {
        private final File file;
        private final long imageId;
        private final long time;

        ExportResult(File file, long imageId, long time) {
            this.file = file;
            this.imageId = imageId;
            this.time = time;
        }

        public File getFile() {
            return file;
        }

        public long getImageId() {
            return imageId;
        }

        public long getTime() {
            return time;
        }
    }

    public static final class Error extends Exception {
        /**
         * NoError is the Java side's value when the failure came from the native codec instead.
         */
        public enum JavaError {NoError, FileNotFound, IOError, OutOfMemory, NoBuffer}

        private final JavaError javaError;
        private final UIImageCodecErrorCode nativeError;

        public Error(JavaError javaError) {
            this(javaError, UIImageCodecErrorCode.UIIMGCODEC_NOERROR);
        }

        public Error(UIImageCodecErrorCode nativeError) {
            this(JavaError.NoError, nativeError);
        }

        private Error(JavaError javaError, UIImageCodecErrorCode nativeError) {
            // The message joins both codes with a slash, so one of them is always the "no error"
            // value of its kind.
            super(javaError + "/" + nativeError);
            this.javaError = javaError;
            this.nativeError = nativeError;
        }

        public JavaError getJavaError() {
            return javaError;
        }

        public UIImageCodecErrorCode getNativeError() {
            return nativeError;
        }

        /**
         * Returns the same native code as getNativeError.
         */
        public UIImageCodecErrorCode getErrorCode() {
            return nativeError;
        }
    }

    /** What FunCamCtrl hands to FunPlayActivity about a recorded video. */
    public static final class VideoSaveInfo implements Parcelable {
        public final String path;
        public final int width;
        public final int height;
        public final int fps;
        public final int rotation;

        /**
         * Fields left unset on the builder stay null or 0.
         */
        private VideoSaveInfo(Builder b) {
            path = b.path;
            width = b.width;
            height = b.height;
            fps = b.fps;
            rotation = b.rotation;
        }

        public static final class Builder {
            private String path;
            private int width;
            private int height;
            private int fps;
            private int rotation;

            public Builder setPath(String path) {
                this.path = path;
                return this;
            }

            public Builder setWidth(int width) {
                this.width = width;
                return this;
            }

            public Builder setHeight(int height) {
                this.height = height;
                return this;
            }

            public Builder setFps(int fps) {
                this.fps = fps;
                return this;
            }

            public Builder setRotation(int rotation) {
                this.rotation = rotation;
                return this;
            }

            public VideoSaveInfo build() {
                return new VideoSaveInfo(this);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in createFromParcel.
            dest.writeString(path);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeInt(fps);
            dest.writeInt(rotation);
        }

        public static final Creator<VideoSaveInfo> CREATOR = new Creator<VideoSaveInfo>() {
            @Override
            public VideoSaveInfo createFromParcel(Parcel in) {
                // Reads back in the order writeToParcel wrote: path, width, height, fps, rotation.
                return new Builder().setPath(in.readString()).setWidth(in.readInt()).setHeight(in.readInt())
                        .setFps(in.readInt()).setRotation(in.readInt()).build();
            }

            @Override
            public VideoSaveInfo[] newArray(int size) {
                return new VideoSaveInfo[size];
            }
        };
    }

    // ---- folders and names

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getPictureFolderPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
    }

    /**
     * The folder photos are saved in: the gallery folder for "Local", or the app's folder on the
     * removable card for "SD Card" (see SettingActivity) while one is mounted.
     */
    public static String getSaveFolderPath() {
        // The preference defaults to "Local", and the case of the stored value is ignored.
        if ("SD Card".equalsIgnoreCase(PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local"))) {
            final File[] dirs = Globals.getInstance().getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
            // Index 0 of getExternalFilesDirs is primary storage, and index 1 is the first
            // secondary volume, which is null while it is unavailable; then the gallery folder is
            // used instead.
            if (dirs.length > 1 && dirs[1] != null) {
                return dirs[1].getPath();
            }
        }
        return getPictureFolderPath() + File.separator + FOLDER_NAME;
    }

    public static String getExportPath() {
        return getSaveFolderPath();
    }

    public static String getVideoFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath() + File.separator + FOLDER_NAME;
    }

    public static String getStillImagePath() {
        return newFile(getSaveFolderPath(), ".jpg").getPath();
    }

    public static String getVideoSavePath() {
        return newFile(getVideoFolder(), ".mp4").getPath();
    }

    /**
     * Names come from the current second, so two files made in the same second would clash without
     * the suffix loop below.
     */
    private static File newFile(String folder, String extension) {
        final File dir = new File(folder);
        // The result is ignored; an existing folder is fine.
        dir.mkdirs();
        // Locale.US keeps the date digits ASCII whatever the device language.
        final String name = FILE_PREFIX + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, name + extension);
        // If "YCF_<stamp>.jpg" exists, it tries "YCF_<stamp>_1.jpg", then "_2", and so on until a
        // free name is found.
        for (int i = 1; file.exists(); ++i) {
            file = new File(dir, name + "_" + i + extension);
        }
        return file;
    }

    // ---- videos

    /** Registers a saved video with the MediaStore; returns its content Uri, or null. */
    public static Uri saveVideo(VideoSaveInfo info) {
        final File file = new File(info.path);
        // A missing path and a directory both fail this check.
        if (!file.isFile()) {
            return null;
        }
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, file.getPath());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // The time recorded is when the file is registered, not when recording started.
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Video.Media.WIDTH, info.width);
        values.put(MediaStore.Video.Media.HEIGHT, info.height);
        values.put(MediaStore.Video.Media.SIZE, file.length());
        return Globals.getInstance().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    // ---- photos

    /** Registers a photo file that is already written (the camera's still image). */
    public static void export(String path, ExportOptions options) {
        // The database id that register returns is dropped; this overload reports nothing back.
        register(new File(path));
    }

    /**
     * Registers file with the MediaStore and the image database; a non-null buffer is first written
     * into it. The listener gets the image's database id.
     */
    public static void export(final long imageId, final File file, final UIImageCodecErrorCode codecError, final ImageBuffer buffer,
                              final UIImageOrientation orientation, final ExportListener callerListener, ExportOptions options) {
        // Every outcome of the task below is posted to the main thread through this wrapper.
        final ExportListener listener = onMainThread(callerListener);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A native codec failure is reported before the file is touched; a null code
                // counts as success.
                if (codecError != null && codecError != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
                    listener.onError(new Error(codecError));
                    return;
                }
                try {
                    // With no buffer, the file must already have been written elsewhere; only its
                    // existence is checked.
                    if (buffer != null) {
                        write(buffer, orientation, file, false, null);
                    }
                    if (!file.isFile()) {
                        listener.onError(new Error(Error.JavaError.FileNotFound));
                        return;
                    }
                    final long id = register(file);
                    // When register gives a negative id, such as -1 when the MediaStore insert
                    // returns null, the caller's imageId is reported instead.
                    listener.onComplete(new ExportResult(file, id >= 0 ? id : imageId, System.currentTimeMillis()));
                } catch (OutOfMemoryError e) {
                    listener.onError(new Error(Error.JavaError.OutOfMemory));
                } catch (IOException e) {
                    Log.e(TAG, "export", e);
                    listener.onError(new Error(Error.JavaError.IOError));
                }
            }
        });
    }

    public void export(UIImageOrientation orientation, ImageBuffer buffer, ExportListener listener) {
        exportImage(orientation, buffer, listener);
    }

    public void exportImage(UIImageOrientation orientation, ImageBuffer buffer, ExportListener listener) {
        // Whether to tag a location follows the camera GPS setting.
        save(orientation, buffer, false, PreferenceHelper.isCameraSettingGps(), listener);
    }

    /**
     * The future fails with the Error from a failed save and completes with the ExportResult on
     * success.
     */
    public ListenableFuture<ExportResult> exportImage(UIImageOrientation orientation, ImageBuffer buffer, boolean gps) {
        final SettableFuture<ExportResult> future = SettableFuture.create();
        save(orientation, buffer, false, gps, toFuture(future));
        return future;
    }

    public ListenableFuture<ExportResult> exportBuffer(UIImageOrientation orientation, ImageBuffer buffer, boolean isCircle) {
        final SettableFuture<ExportResult> future = SettableFuture.create();
        save(orientation, buffer, isCircle, PreferenceHelper.isCameraSettingGps(), toFuture(future));
        return future;
    }

    public ListenableFuture<ExportResult> exportImage(long imageId, boolean isCircle) {
        final SettableFuture<ExportResult> future = SettableFuture.create();
        exportImage(imageId, isCircle, toFuture(future));
        return future;
    }

    /** Saves the image with this id at full scale, with its edits applied. */
    public void exportImage(long imageId, boolean isCircle, final ExportListener listener) {
        // Scale 1.0 with no region gives the whole current image as a copy this method owns, which
        // is why every outcome below releases it.
        final ImageBuffer buffer = ViewEngine.getInstance().getImageBuffer(imageId, 1.0, null);
        if (buffer == null) {
            listener.onError(new Error(Error.JavaError.NoBuffer));
            return;
        }
        // The wrapper releases the buffer only after the save task is done with it, then forwards.
        // It calls the caller's listener on the executor thread, not the main thread.
        save(UIImageOrientation.ImageRotate0, buffer, isCircle, PreferenceHelper.isCameraSettingGps(), new ExportListener() {
            @Override
            public void onError(Error error) {
                buffer.release();
                listener.onError(error);
            }

            @Override
            public void onCancel() {
                buffer.release();
                listener.onCancel();
            }

            @Override
            public void onComplete(ExportResult result) {
                buffer.release();
                listener.onComplete(result);
            }
        });
    }

    /** Hands each outcome on to listener on the main thread, where its callers touch views. */
    private static ExportListener onMainThread(final ExportListener listener) {
        // Each callback captures its argument and posts the call, so the wrapped listener always
        // runs on the main thread.
        return new ExportListener() {
            @Override
            public void onError(final Error error) {
                Globals.runOnMainThread(() -> listener.onError(error));
            }

            @Override
            public void onCancel() {
                Globals.runOnMainThread(listener::onCancel);
            }

            @Override
            public void onComplete(final ExportResult result) {
                Globals.runOnMainThread(() -> listener.onComplete(result));
            }
        };
    }

    /**
     * The future is completed on whatever thread reports the outcome; for save that is the
     * executor thread.
     */
    private static ExportListener toFuture(final SettableFuture<ExportResult> future) {
        return new ExportListener() {
            @Override
            public void onError(Error error) {
                future.setException(error);
            }

            @Override
            public void onCancel() {
                // Passing false does not interrupt a running task, and a future that is already
                // done stays as it is.
                future.cancel(false);
            }

            @Override
            public void onComplete(ExportResult result) {
                future.set(result);
            }
        };
    }

    private void save(final UIImageOrientation orientation, final ImageBuffer buffer, final boolean isCircle, final boolean gps, final ExportListener listener) {
        // A null buffer is reported at once on the calling thread, before anything is queued.
        if (buffer == null) {
            listener.onError(new Error(Error.JavaError.NoBuffer));
            return;
        }
        // The location is read on the calling thread when the request is made, not when the file
        // is written.
        final Location location = gps ? Globals.getInstance().getLocationHelper().getLocation() : null;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The name is picked inside the queued task so that, with the single executor, an
                // earlier save's file already exists when the suffix check runs.
                final File file = newFile(getSaveFolderPath(), isCircle ? ".png" : ".jpg");
                try {
                    write(buffer, orientation, file, isCircle, location);
                    // register runs only after write has closed the file, so the size and bounds
                    // it reads are final; the id in the result may be -1.
                    listener.onComplete(new ExportResult(file, register(file), System.currentTimeMillis()));
                } catch (OutOfMemoryError e) {
                    listener.onError(new Error(Error.JavaError.OutOfMemory));
                } catch (IOException e) {
                    Log.e(TAG, "save", e);
                    listener.onError(new Error(Error.JavaError.IOError));
                }
            }
        });
    }

    private static void write(ImageBuffer buffer, UIImageOrientation orientation, File file, boolean png, Location location) throws IOException {
        // The largest allowed side comes from the current photo quality setting.
        final int maxSide = PhotoQuality.getCurrent().getMaxSide();
        // Width and height are narrowed from long to int for the bitmap, which is allocated at
        // full buffer size before any downscale.
        Bitmap bitmap = Bitmap.createBitmap((int) buffer.getWidth(), (int) buffer.getHeight(), Bitmap.Config.ARGB_8888);
        buffer.copyToBitmap(bitmap);
        final int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // For example, 4000x3000 with a max side of 2048 gives scale 0.512 and a 2048x1536 bitmap;
        // images already within the limit are kept as they are.
        if (longSide > maxSide) {
            final float scale = (float) maxSide / longSide;
            final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        // The folder is created again here because write is also used for files whose path the
        // caller chose.
        file.getParentFile().mkdirs();
        final FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality value of 95 matters only for JPEG.
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
        } finally {
            // The stream is closed and the bitmap recycled even if compress throws.
            out.close();
            bitmap.recycle();
        }
        // Only JPEG files get EXIF tags; PNG circle cut-outs carry no orientation or location.
        if (!png) {
            final ExifInterface exif = new ExifInterface(file.getPath());
            // The orientation is stored as a tag only; the pixels are written unrotated.
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(toExifOrientation(orientation)));
            if (location != null) {
                exif.setLatLong(location.getLatitude(), location.getLongitude());
            }
            // Writes the changed tags back into the file that compress just produced.
            exif.saveAttributes();
        }
    }

    private static int toExifOrientation(UIImageOrientation orientation) {
        // A null orientation is written as normal.
        if (orientation == null) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
        switch (orientation) {
            case ImageRotate90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case ImageRotate180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case ImageRotate270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            case ImageFlipHorizontal:
                return ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
            case ImageFlipVertical:
                return ExifInterface.ORIENTATION_FLIP_VERTICAL;
            case ImageRotate90AndFlipHorizontal:
                // Rotation plus a horizontal flip maps to the two EXIF mirror-diagonal cases,
                // TRANSPOSE and TRANSVERSE.
                return ExifInterface.ORIENTATION_TRANSPOSE;
            case ImageRotate270AndFlipHorizontal:
                return ExifInterface.ORIENTATION_TRANSVERSE;
            // Any orientation not listed above is written as normal.
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * Adds the file to the MediaStore and returns its id in the image database (-1 when the
     * MediaStore refuses it).
     */
    private static long register(File file) {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        // The MIME type is chosen by the file extension alone.
        values.put(MediaStore.Images.Media.MIME_TYPE, file.getName().endsWith(".png") ? "image/png" : "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.SIZE, file.length());
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the header is read to fill outWidth and outHeight; no
        // pixels are allocated.
        BitmapFactory.decodeFile(file.getPath(), bounds);
        values.put(MediaStore.Images.Media.WIDTH, bounds.outWidth);
        values.put(MediaStore.Images.Media.HEIGHT, bounds.outHeight);
        final Uri uri = Globals.getInstance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return -1;
        }
        // The last path segment of the returned content Uri is the MediaStore row id, which the
        // DAO maps to the image database id.
        return DatabaseProvider.getImageDao().getImageId(Long.parseLong(uri.getLastPathSegment()));
    }
}
