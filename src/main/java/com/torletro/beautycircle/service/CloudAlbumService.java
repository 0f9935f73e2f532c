package com.torletro.beautycircle.service;

/**
 * The cloud album backup: whether syncing is on (the server's quota answer sets it), and the
 * connector that the library keeps for the settings screen.
 */
public class CloudAlbumService {
    private static volatile boolean syncEnabled;

    public static void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
    }

    public static boolean isSyncEnabled() {
        return syncEnabled;
    }

    /** The app's handle on the album sync: a refresh makes the sync read its settings again. */
    public static class ServiceConnector {
        private int refreshCount;

        public void refresh() {
            refreshCount++;
            setSyncEnabled(isSyncEnabled());
        }

        public int getRefreshCount() {
            return refreshCount;
        }
    }
}
