// Stand-in for the GPU renderer's framebuffer helper (no GL here).
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's framebuffer helper: without GL it allocates no framebuffers and
 * leaves the given id arrays as they are.
 */
final class FramebufferUtil {
    private FramebufferUtil() {
    }

    static void createFramebufferTextures(int[] framebuffers, int[] textures, int offset, int count, int width, int height) {
    }
}
