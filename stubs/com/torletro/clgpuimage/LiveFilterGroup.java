// Stand-in for the GPU renderer's live camera filter group.
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's live camera filter group: a FilterGroup that keeps the makeup
 * filter it is given.
 */
public class LiveFilterGroup extends FilterGroup {
    public void setMakeupFilter(CLMakeupLiveFilter filter) {
        keep("makeupFilter", filter);
    }
}
