// Stand-in for the GPU renderer's focus (tilt-shift) filter.
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's focus (tilt-shift) filter: it keeps its mode, regions, input
 * size and original texture.
 */
public class CLFocusEffectFilter extends CLBaseFilter {
    public enum FocusMode {
        NONE,
        CIRCLE,
        ELLIPSE,
        LINEAR
    }

    /** Where the sharp area starts. */
    public static class FocusRegion {
        public float centerX;
        public float centerY;
        public float radius;

        public void copyFrom(FocusRegion other) {
            centerX = other.centerX;
            centerY = other.centerY;
            radius = other.radius;
        }
    }

    /** Where the blur ends. */
    public static class FocusShape {
        public float radiusX;
        public float radiusY;
        public float angle;

        public void copyFrom(FocusShape other) {
            radiusX = other.radiusX;
            radiusY = other.radiusY;
            angle = other.angle;
        }
    }

    /** The edge colour of the focus area. */
    public static class FocusColor {
        public float red;
        public float green;
        public float blue;
        public float alpha;

        public void copyFrom(FocusColor other) {
            red = other.red;
            green = other.green;
            blue = other.blue;
            alpha = other.alpha;
        }
    }

    public void setInputSize(int width, int height) {
        keep("inputWidth", width);
        keep("inputHeight", height);
    }

    public void setFocusMode(FocusMode mode) {
        keep("focusMode", mode);
    }

    public void setFocusParameter(FocusRegion region) {
        keep("focusParameter", region);
    }

    public void setFocusRegion(FocusShape shape) {
        keep("focusRegion", shape);
    }

    public void setFocusShape(FocusColor color) {
        keep("focusShape", color);
    }

    public void setOriginalTexture(int texture) {
        keep("originalTexture", texture);
    }
}
