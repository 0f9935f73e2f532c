package com.renvivel.ycf.kernelctrl;

import com.torletro.youcammakeup.jniproxy.NativeRect;

import java.io.Serializable;

/**
 * A rectangular region of interest.
 */
public class ROI implements Serializable {
    /**
     * Changing the fields without changing this id can break deserialization of previously
     * serialized instances.
     */
    private static final long serialVersionUID = 1L;

    private int left;
    private int top;
    private int width;
    private int height;
    /**
     * Defaults to 0 when the four-argument constructor is used.
     */
    private float angle = 0;

    /**
     * Constructs a rectangle.
     * 
     * @param left The x-coordinate of the upper-left corner of this rectangle
     * @param top The y-coordinate of the upper-left corner of this rectangle
     * @param width The width of this rectangle
     * @param height The height of this rectangle
     * 
     */
    public ROI(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * Constructs a rectangle.
     * 
     * @param left The x-coordinate of the upper-left corner of this rectangle
     * @param top The y-coordinate of the upper-left corner of this rectangle
     * @param width The width of this rectangle
     * @param height The height of this rectangle
     * @param angle The angle of this rectangle
     * 
     */
    public ROI(int left, int top, int width, int height, float angle) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.angle = angle;
    }

    /**
     * Constructs a rectangle.
     * 
     * @param roi A rectangle clone which contains the data for left, top, width, height and angle
     */
    public ROI(ROI roi) {
        this.left = roi.left;
        this.top = roi.top;
        this.width = roi.width;
        this.height = roi.height;
        this.angle = roi.angle;
    }

    /**
     * Return the left of ROI.
     * 
     * @return the left of ROI
     */
    public int getLeft() {
        return left;
    }

    /**
     * Set the left of ROI.
     * 
     * @param left the left of ROI.
     */
    public void setLeft(int left) {
        this.left = left;
    }

    /**
     * Return the top of ROI.
     * 
     * @return the top of ROI
     */
    public int getTop() {
        return top;
    }

    /**
     * Set the top of ROI.
     * 
     * @param top the top of ROI.
     */
    public void setTop(int top) {
        this.top = top;
    }

    /**
     * Return the width of ROI.
     * 
     * @return the width of ROI
     */
    public int getWidth() {
        return width;
    }

    /**
     * Set the width of ROI.
     * 
     * @param width the width of ROI.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Return the height of ROI.
     * 
     * @return the height of ROI
     */
    public int getHeight() {
        return height;
    }

    /**
     * Set the height of ROI.
     * 
     * @param height the height of ROI.
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Only left, top, width and height are passed to NativeRect. The angle is not carried over, so
     * a rotated region loses its rotation here.
     */
    public NativeRect toNativeRect() {
        return new NativeRect(this.left, this.top, this.width, this.height);
    }

    @Override
    public String toString() {
        // Unlike toNativeRect, this output includes the angle.
        return "ROI: (left,top,width,height,angle)=(" + left + "," + top + "," + width + "," + height + "," + angle + ")";
    }
}
