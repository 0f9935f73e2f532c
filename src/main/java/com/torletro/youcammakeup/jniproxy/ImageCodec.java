/*
 * Encodes an ImageBuffer to JPEG or PNG through a Bitmap, and decodes files back into a BGRA
 * ImageBuffer. Decoding applies the sample size and then any NativeBridge options. Throwables are
 * caught, logged and mapped to error codes by toErrorCode. Size and info reads decode only the
 * file header and fill caller-supplied outputs. Each Bitmap made during encode or decode is
 * recycled in a finally block. Most legacy entry points either delegate to a Converter or return
 * false.
 */
package com.torletro.youcammakeup.jniproxy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.camera.exif.ExifInterface;
import com.torletro.youcammakeup.core.ImageBufferBridge;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Moves images between ImageBuffer buffers and files through Android Bitmap, reporting failures
 * as UIImageCodecErrorCode values rather than exceptions.
 */
public final class ImageCodec {
    /**
     * Writes to plain files. It is used by encode whenever no ExifInterface is given.
     */
    public static final OutputStreamFactory DEFAULT_FACTORY = new OutputStreamFactory() {
        @Override
        public OutputStream openStream(final String filePath) throws FileNotFoundException {
            return new FileOutputStream(filePath);
        }
    };
    /**
     * Each instance has its own Converter, which only the deprecated convert overloads use.
     */
    private Converter converter = new Converter();
    private OutputStreamFactory factory = DEFAULT_FACTORY;

    @Deprecated
    public boolean convert(final ImageBuffer src, final ImageBuffer dst) {
        return converter.convert(src, dst);
    }

    @Deprecated
    public boolean convert(final ImageBuffer src, final ImageBuffer dst, final UIInterpolation interpolation) {
        return converter.convert(src, dst, interpolation);
    }

    @Deprecated
    public boolean convert(final ImageBuffer src, final ImageBuffer dst, final UIImageOrientation orientation) {
        return converter.convert(src, dst, orientation);
    }

    /**
     * Always reports failure without touching the file.
     */
    @Deprecated
    public boolean encodeLegacy(final String filePath, final ImageBuffer srcImage) {
        return false;
    }

    public UIImageCodecErrorCode encode(final String filePath, final ImageBuffer srcImage, final EncodeParams params, final ExifInterface exif) {
        // This runs outside the try, so an unsupported format throws IllegalArgumentException to
        // the caller instead of returning an error code.
        final Bitmap.CompressFormat format = toCompressFormat(params.getFormat());
        Bitmap bitmap = null;

        try {
            bitmap = ImageBufferBridge.toBitmap(srcImage);
            // A null bitmap is treated as running out of memory, so the caller gets
            // UIIMGCODEC_OUT_OF_MEMORY.
            if (bitmap == null) throw new OutOfMemoryError("bitmap == null");

            final OutputStream out;
            // With EXIF given, the EXIF writer stream replaces the factory, so the metadata is
            // written along with the compressed pixels.
            if (exif != null) {
                out = exif.getExifWriterStream(filePath);
            } else {
                out = this.factory.openStream(filePath);
            }

            Bitmaps.compress(bitmap, format, params.getQuality(), out);
            return UIImageCodecErrorCode.UIIMGCODEC_NOERROR;
        } catch (Throwable e) {
            Log.d("ImageCodec", "", e);
            return toErrorCode(e, false);
        } finally {
            // Recycled on success and on failure, because the bitmap is only an intermediate copy
            // of srcImage.
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * For example, FORMAT_PNG gives CompressFormat.PNG. FORMAT_UNKNOWN or any other value throws.
     */
    private static Bitmap.CompressFormat toCompressFormat(final UIImageFormat format) {
        final Bitmap.CompressFormat cf;
        switch (format) {
            case FORMAT_JPEG:
                cf = Bitmap.CompressFormat.JPEG;
                break;
            case FORMAT_PNG:
                cf = Bitmap.CompressFormat.PNG;
                break;
            default:
                throw new IllegalArgumentException("Unsupported format " + format);
        }

        return cf;
    }

    @Deprecated
    public boolean decodeLegacy(final String filePath, final LegacyCallback cback) {
        return false;
    }

    public UIImageCodecErrorCode decode(final String filePath, final ImageBuffer outImageBuffer, final DecodeParams params, final NativeBridge nativeBridge) {
        return decodeBitmap(Bitmaps.fileSource(filePath), outImageBuffer, params, nativeBridge);
    }

    public boolean readSize(final String filePath, final UIImageFormat format, final long sampleSize, final SizeOutput output) {
        // Returns true only when the header gives a width and a height that are both positive. The
        // format argument plays no part in this.
        return readSizeInto(Bitmaps.fileSource(filePath), sampleSize, output) != null;
    }

    /**
     * Uses 32-bit ARGB, a mutable bitmap and no density scaling, so decoded pixels keep the file's
     * own dimensions, divided only by the sample size.
     */
    private static BitmapFactory.Options newOptions() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        options.inScaled = false;
        options.inPreferQualityOverSpeed = true;
        return options;
    }

    @Deprecated
    public boolean readInfo(final String filePath, final InfoSource infoSource) {
        // EXIF is read lazily through the Callable, so fillInfo skips it when the size read fails.
        return fillInfo(Bitmaps.fileSource(filePath), new Callable<ExifInterface>() {
            @Override
            public ExifInterface call() throws IOException {
                final ExifInterface exif = new ExifInterface();
                exif.readExif(filePath);
                return exif;
            }
        }, infoSource);
    }

    private static UIImageFormat parseFormat(final String mime) {
        final UIImageFormat format;

        if (mime == null) {
            format = UIImageFormat.FORMAT_UNKNOWN;
        } else {
            // Matching ignores case, so "IMAGE/PNG" gives FORMAT_PNG. Any other MIME type, such as
            // "image/webp", gives FORMAT_UNKNOWN.
            switch (mime.toLowerCase(Locale.US)) {
                case "image/jpeg":
                    format = UIImageFormat.FORMAT_JPEG;
                    break;
                case "image/png":
                    format = UIImageFormat.FORMAT_PNG;
                    break;
                default:
                    format = UIImageFormat.FORMAT_UNKNOWN;
                    break;
            }
        }

        return format;
    }

    private static BitmapFactory.Options decodeBounds(final Bitmaps.BitmapSource source, final long sampleSize) {
        BitmapFactory.Options options = newOptions();
        // Only the header is read, so no pixels are allocated and only the out fields are filled.
        options.inJustDecodeBounds = true;
        options.inSampleSize = (int) sampleSize;

        try {
            source.decode(null, options);
        } catch (Throwable e) {
            Log.d("ImageCodec", "", e);
            // Any failure, including a missing file, turns into a null result instead of an
            // exception.
            options = null;
        }

        return options;
    }

    /**
     * outImageBuffer must be non-null. The bridge is applied after the params, so any option it
     * sets overrides their sample size.
     */
    private static UIImageCodecErrorCode decodeBitmap(final Bitmaps.BitmapSource source, final ImageBuffer outImageBuffer, final DecodeParams params, final NativeBridge nativeBridge) {
        ObjectUtils.requireNonNullWithMessage(outImageBuffer, "outImageBuffer == null");

        final BitmapFactory.Options options = newOptions();
        if (params != null) {
            // The long is narrowed to int, and BitmapFactory treats values of 1 or less as no
            // subsampling.
            options.inSampleSize = (int) params.getSampleSize();
        }

        if (nativeBridge != null) nativeBridge.applyTo(options);

        UIImageCodecErrorCode ecode;
        Bitmap bitmap = null;

        try {
            bitmap = source.decode(null, options);
            // A null decode is turned into an exception so it maps to UIIMGCODEC_DECODE_ERROR.
            if (bitmap == null) throw new RuntimeException("BitmapFactory.decode*() returns null.");

            ImageBufferBridge.copyFromBitmap(bitmap, outImageBuffer);
            // The AssertionError is not an OutOfMemoryError, so a wrong pixel format also ends up
            // as UIIMGCODEC_DECODE_ERROR.
            if (outImageBuffer.getPixelFormat() != PixelFormat.Format32bppBGRA) throw new AssertionError();

            ecode = UIImageCodecErrorCode.UIIMGCODEC_NOERROR;
        } catch (Throwable e) {
            Log.d("ImageCodec", "", e);
            ecode = toErrorCode(e, true);
        } finally {
            if (bitmap != null) bitmap.recycle();
        }

        return ecode;
    }

    private static BitmapFactory.Options readSizeInto(final Bitmaps.BitmapSource source, final long sampleSize, final SizeOutput output) {
        BitmapFactory.Options options = decodeBounds(source, sampleSize);

        // A header that parses but gives zero dimensions counts as failure, and output is left
        // unchanged.
        if (options != null && (options.outWidth > 0 && options.outHeight > 0)) {
            output.setWidth(options.outWidth);
            output.setHeight(options.outHeight);
        } else {
            options = null;
        }

        return options;
    }

    private static boolean fillInfo(final Bitmaps.BitmapSource source, final Callable<ExifInterface> exifCreator, final InfoSource infoSource) {
        final ImageInfo info = infoSource.getInfo();
        // A sample size of 1 gives the full, unscaled dimensions.
        final BitmapFactory.Options options = readSizeInto(source, 1L, info);

        if (options == null) {
            return false;
        }
        info.format = parseFormat(options.outMimeType);

        try {
            final ExifInterface exif = exifCreator.call();
            final Integer orientationTagValue = exif.getTagIntValue(ExifInterface.TAG_ORIENTATION);

            if (orientationTagValue != null) {
                // The tag value is used as the enum index, so a value of 3 picks the fourth
                // constant. An out-of-range value throws, and the catch below leaves orientation
                // as it was.
                info.orientation = UIImageOrientation.values()[orientationTagValue];
            }
        } catch (Throwable ignore) {
        }

        return true;
    }

    // Rethrows the throwable so its type selects the error code.
    private static UIImageCodecErrorCode toErrorCode(final Throwable throwable, final boolean isDecode) {
        // Rethrowing lets the catch order classify the error. FileNotFoundException must come
        // before IOException, its parent class. For example, a missing path gives FILE_NOT_FOUND,
        // while other IO failures give DISK_FULL.
        try {
            throw throwable;
        } catch (OutOfMemoryError e) {
            return UIImageCodecErrorCode.UIIMGCODEC_OUT_OF_MEMORY;
        } catch (FileNotFoundException e) {
            return UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND;
        } catch (IOException e) {
            return UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL;
        } catch (Throwable e) {
            // Any other throwable, such as a RuntimeException or an AssertionError, maps by
            // direction: decode errors for decoding and encode errors for encoding.
            return isDecode ? UIImageCodecErrorCode.UIIMGCODEC_DECODE_ERROR : UIImageCodecErrorCode.UIIMGCODEC_ENCODE_ERROR;
        }
    }

    /**
     * Opens the destination stream for encode. A missing or unwritable path surfaces as
     * FileNotFoundException.
     */
    public static interface OutputStreamFactory {
        OutputStream openStream(final String path) throws FileNotFoundException;
    }
}
