// Stand-in for the GPU renderer's filter chain.
package com.torletro.clgpuimage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GPU renderer's filter chain: the main filters in order plus the secondary
 * ones, and the bitmap the chain blends with.
 */
public class FilterChain extends FilterGroup {
    private final List<CLBaseFilter> secondary = new ArrayList<>();

    public FilterChain() {
    }

    public FilterChain(List<CLBaseFilter> filters) {
        for (CLBaseFilter filter : filters) addFilter(filter);
    }

    public void addSecondaryFilter(CLBaseFilter filter) {
        if (filter != null) secondary.add(filter);
    }
}
