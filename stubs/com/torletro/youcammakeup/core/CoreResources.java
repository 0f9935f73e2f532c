// Stand-in for the engine's bundled resources.
package com.torletro.youcammakeup.core;

/**
 * Stand-in for the engine's bundled resources: the folder where its 3D models are unpacked.
 */
public final class CoreResources {
    private static String modelDirectory = "";

    private CoreResources() {
    }

    public static String getModelDirectory() {
        return modelDirectory;
    }
}
