// Stand-in for the GPU renderer's texture coordinate tables.
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's texture coordinate tables.
 */
public final class CLCoordsHolder {
    private CLCoordsHolder() {
    }

    public static final class TextureRotation {
        public static final float[] TEXTURE_NO_ROTATION = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
        public static final float[] NO_ROTATION = TEXTURE_NO_ROTATION;
        private static final float[] ROTATED_90 = {1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f};
        private static final float[] ROTATED_180 = {1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f};
        private static final float[] ROTATED_270 = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f};

        private TextureRotation() {
        }

        public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
            float[] r;
            switch (rotation) {
                case ROTATION_90:
                    r = ROTATED_90.clone();
                    break;
                case ROTATION_180:
                    r = ROTATED_180.clone();
                    break;
                case ROTATION_270:
                    r = ROTATED_270.clone();
                    break;
                default:
                    r = TEXTURE_NO_ROTATION.clone();
                    break;
            }
            for (int i = 0; i < r.length; i += 2) {
                if (flipHorizontal) r[i] = 1.0f - r[i];
                if (flipVertical) r[i + 1] = 1.0f - r[i + 1];
            }
            return r;
        }

        public static float[] create(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
            return getRotation(rotation, flipHorizontal, flipVertical);
        }
    }
}
