// Stand-in for the GPU renderer's live blur filter.
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's live blur filter: it keeps its type, regions, size, mode and
 * enabled state.
 */
public class CLLiveBlurFilter extends CLBaseFilter {
    public enum LiveBlurFilterType {
        LIVE_PREVIEW,
        PHOTO
    }

    private final LiveBlurFilterType type;

    public CLLiveBlurFilter(LiveBlurFilterType type) {
        this.type = type;
    }

    public LiveBlurFilterType getFilterType() {
        return type;
    }

    public void setBlurRegions(Object regions) {
        keep("regions", regions);
    }

    public void setBlurSize(float size) {
        keep("size", size);
    }

    public void setBlurMode(Object mode, boolean useFaces) {
        keep("mode", mode);
        keep("useFaces", useFaces);
    }

    public void setEnabled(boolean enabled) {
        keep("enabled", enabled);
    }
}
