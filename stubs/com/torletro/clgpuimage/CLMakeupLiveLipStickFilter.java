// Stand-in for the GPU renderer's live lipstick filter types.
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's live lipstick filter types.
 */
public class CLMakeupLiveLipStickFilter extends CLBaseFilter {
    public enum BlendMode {
        NORMAL,
        MULTIPLY,
        OVERLAY
    }

    /** One lipstick colour with its shine and tint. */
    public static class LipStickProfile {
        public final int red;
        public final int green;
        public final int blue;
        public final int shininess;
        public final int glossiness;
        public final int tint;
        public final int tintAlpha;

        public LipStickProfile(int red, int green, int blue, int shininess, int glossiness, int tint, int tintAlpha) {
            this.red = red;
            this.green = green;
            this.blue = blue;
            this.shininess = shininess;
            this.glossiness = glossiness;
            this.tint = tint;
            this.tintAlpha = tintAlpha;
        }
    }
}
