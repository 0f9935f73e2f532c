package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's live camera filter group: a FilterGroup that keeps the makeup
 * filter it is given.
 */
public class LiveFilterGroup extends FilterGroup {
    private CLMakeupLiveFilter makeupFilter;

    public void setMakeupFilter(CLMakeupLiveFilter filter) {
        this.makeupFilter = filter;
    }

    public CLMakeupLiveFilter getMakeupFilter() {
        return makeupFilter;
    }
}
