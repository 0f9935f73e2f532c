// Small working replacement for the camera EXIF library (no registry serves it), over android.support.media.ExifInterface.
package com.android.camera.exif;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Small working replacement for the camera app's EXIF library (not served by any registry), over
 * the served android.support.media.ExifInterface. Tags are read from a file with readExif and
 * written after the image bytes through getExifWriterStream.
 */
public class ExifInterface {
    /** Tag ids are the EXIF tag numbers. */
    public static final int TAG_ORIENTATION = 0x0112;

    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        NAMES.put(TAG_ORIENTATION, android.support.media.ExifInterface.TAG_ORIENTATION);
    }

    private final Map<Integer, String> values = new HashMap<>();

    public void readExif(String path) throws IOException {
        final android.support.media.ExifInterface exif = new android.support.media.ExifInterface(path);
        values.clear();
        for (Map.Entry<Integer, String> e : NAMES.entrySet()) {
            final String value = exif.getAttribute(e.getValue());
            if (value != null) values.put(e.getKey(), value);
        }
    }

    /** The tag's value, or null when the tag is absent or not a number. */
    public Integer getTagIntValue(int tag) {
        final String value = values.get(tag);
        if (value == null) return null;
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A stream to write a JPEG to path; closing it writes this object's tags into the file.
     */
    public OutputStream getExifWriterStream(final String path) throws IOException {
        return new FileOutputStream(path) {
            private boolean closed;

            @Override
            public void close() throws IOException {
                super.close();
                if (closed) return;
                closed = true;
                if (values.isEmpty()) return;
                final android.support.media.ExifInterface exif = new android.support.media.ExifInterface(path);
                for (Map.Entry<Integer, String> e : values.entrySet()) {
                    exif.setAttribute(NAMES.get(e.getKey()), e.getValue());
                }
                exif.saveAttributes();
            }
        };
    }
}
