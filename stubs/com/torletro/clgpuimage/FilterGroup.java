// Stand-in for the GPU renderer's filter group.
package com.torletro.clgpuimage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GPU renderer's filter group: it keeps its filters in order and its parameters,
 * and passes init, size and destroy on to them.
 */
public class FilterGroup extends CLBaseFilter {
    private final List<CLBaseFilter> filters = new ArrayList<>();

    public FilterGroup() {
    }

    public FilterGroup(boolean alreadyFlattened, boolean isConcatenating) {
        keep("alreadyFlattened", alreadyFlattened);
        keep("isConcatenating", isConcatenating);
    }

    public void addFilter(CLBaseFilter filter) {
        if (filter != null) filters.add(filter);
    }

    public List<CLBaseFilter> getFilters() {
        return filters;
    }

    /** The first filter of the given class, searching nested groups too; null when none. */
    public <T extends CLBaseFilter> T getFilter(Class<T> type) {
        for (CLBaseFilter filter : filters) {
            if (type.isInstance(filter)) return type.cast(filter);
            if (filter instanceof FilterGroup) {
                final T found = ((FilterGroup) filter).getFilter(type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void prepareFilters() {
    }

    public void refresh() {
    }

    public void setIntensity(float intensity) {
        keep("intensity", intensity);
    }

    @Override
    public void onInit() {
        for (CLBaseFilter filter : filters) filter.init();
    }

    @Override
    public void onDestroy() {
        for (CLBaseFilter filter : filters) filter.destroy();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        for (CLBaseFilter filter : filters) filter.onOutputSizeChanged(width, height);
    }
}
