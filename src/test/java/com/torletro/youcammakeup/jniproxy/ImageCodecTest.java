/*
 * Exercises ImageCodec on real JPEG files written into a temporary folder. The first test decodes
 * into an ImageBuffer, re-encodes with EXIF read from the source, reads the new file's info back
 * and decodes it again with a different DecodeParams. The second test checks that an unreadable
 * file, an empty buffer and an unwritable path come back as error codes.
 */
package com.torletro.youcammakeup.jniproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.android.camera.exif.ExifInterface;
import com.torletro.youcammakeup.core.ImageBufferBridge;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Bitmap.compress and getPixel work on real pixels, which the size and
 * colour checks need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCodecTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a width x height JPEG filled with one colour, at quality 95, to a new file in the
     * temporary folder.
     */
    private File jpeg(int width, int height, int color) throws Exception {
        final File file = tmp.newFile();
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    @Test
    public void decodesJpegIntoBufferAndEncodesItBackWithExif() throws Exception {
        final File source = jpeg(64, 48, Color.rgb(200, 40, 40));
        final android.support.media.ExifInterface tags = new android.support.media.ExifInterface(source.getPath());
        tags.setAttribute(android.support.media.ExifInterface.TAG_ORIENTATION, "6");
        tags.saveAttributes();
        final ImageCodec codec = new ImageCodec();

        final ImageBuffer buffer = new ImageBuffer();
        assertEquals(UIImageCodecErrorCode.UIIMGCODEC_NOERROR, codec.decode(source.getPath(), buffer, new DecodeParams(1), null));
        assertEquals(64, buffer.getWidth());
        assertEquals(48, buffer.getHeight());
        final int pixel = ImageBufferBridge.toBitmap(buffer).getPixel(10, 10);
        // JPEG is lossy, so the test allows a margin: red within 10 of the written 200, and green
        // under 60 against the written 40.
        assertTrue(Math.abs(Color.red(pixel) - 200) < 10 && Color.green(pixel) < 60);

        final ExifInterface exif = new ExifInterface();
        exif.readExif(source.getPath());
        final File copy = new File(tmp.getRoot(), "copy.jpg");
        assertEquals(UIImageCodecErrorCode.UIIMGCODEC_NOERROR,
                codec.encode(copy.getPath(), buffer, new EncodeParams(UIImageFormat.FORMAT_JPEG, 90), exif));

        final ImageInfo info = new ImageInfo();
        // The codec writes into the ImageInfo handed out by getInfo. Returning the local info lets
        // the test read the fields the codec filled in.
        assertTrue(codec.readInfo(copy.getPath(), new InfoSource() {
            @Override
            public ImageInfo getInfo() {
                return info;
            }
        }));
        assertEquals(64, info.width);
        assertEquals(48, info.height);
        assertEquals(UIImageFormat.FORMAT_JPEG, info.format);
        assertEquals(UIImageOrientation.ImageRotate90, info.orientation);

        final ImageBuffer half = new ImageBuffer();
        assertEquals(UIImageCodecErrorCode.UIIMGCODEC_NOERROR, codec.decode(copy.getPath(), half, new DecodeParams(2), null));
        assertEquals(32, half.getWidth());
    }

    @Test
    public void reportsFailuresAsErrorCodes() throws Exception {
        final File notAnImage = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(notAnImage)) {
            out.write("not an image".getBytes("UTF-8"));
        }
        final ImageCodec codec = new ImageCodec();
        // A file holding plain text is expected to give DECODE_ERROR.
        assertEquals(UIImageCodecErrorCode.UIIMGCODEC_DECODE_ERROR,
                codec.decode(notAnImage.getPath(), new ImageBuffer(), new DecodeParams(1), null));
        // The ImageBuffer was never decoded into, and encoding it as PNG is expected to give
        // OUT_OF_MEMORY.
        assertEquals(UIImageCodecErrorCode.UIIMGCODEC_OUT_OF_MEMORY,
                codec.encode(new File(tmp.getRoot(), "empty.jpg").getPath(), new ImageBuffer(), new EncodeParams(UIImageFormat.FORMAT_PNG, 100), null));
        final ImageBuffer image = new ImageBuffer();
        // The decode result is not checked; this only fills the buffer for the encode below.
        codec.decode(jpeg(8, 8, Color.BLUE).getPath(), image, new DecodeParams(1), null);
        // The folders missing/dir don't exist, and encode is expected to report FILE_NOT_FOUND for
        // the path.
        assertEquals(UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND,
                codec.encode(new File(tmp.getRoot(), "missing/dir/x.jpg").getPath(), image, new EncodeParams(UIImageFormat.FORMAT_JPEG, 90), null));
    }
}
