package com.torletro.youcammakeup.jniproxy;

/**
 * An image file's size, format and EXIF orientation, filled by ImageCodec.readInfo.
 */
public class ImageInfo implements SizeOutput {
    public int width;
    public int height;
    public UIImageFormat format = UIImageFormat.FORMAT_UNKNOWN;
    public UIImageOrientation orientation = UIImageOrientation.ImageUnknownOrientation;

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }
}
