package com.renvivel.ycf.kernelctrl.collageComposer;

/** Plain values of a collage template. */
public class CollageData {
    /** A rectangle as x, y, width and height in template pixels. */
    public static class Rect2 {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    /** A text shadow: blur radius, offset and colour. */
    public static class Shadow {
        public final float radius;
        public final float offsetX;
        public final float offsetY;
        public final int color;

        public Shadow(float radius, float offsetX, float offsetY, int color) {
            this.radius = radius;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.color = color;
        }
    }
}
