// Stand-in for the GPU renderer's multi-pass group base.
package com.torletro.clgpuimage;

import java.nio.FloatBuffer;
import java.util.List;

/**
 * Stand-in for the GPU renderer's multi-pass group base: a FilterGroup with the ping-pong and
 * filtering flags its subclasses read.
 */
public class CLFilterGroup extends FilterGroup {
    protected boolean pingPongFramebuffers;
    protected boolean nearestFiltering;
    protected boolean bypassFilters;
    protected FloatBuffer cubeBuffer;
    protected FloatBuffer textureBuffer;
    protected int targetFramebuffer;

    public CLFilterGroup(List<CLBaseFilter> filters, boolean alreadyFlattened, boolean isConcatenating) {
        super(alreadyFlattened, isConcatenating);
        if (filters != null) {
            for (CLBaseFilter filter : filters) addFilter(filter);
        }
    }

    protected void flattenFilters() {
    }

    public void updateFilters() {
    }

    public List<CLBaseFilter> getFlattenedFilters() {
        return getFilters();
    }
}
