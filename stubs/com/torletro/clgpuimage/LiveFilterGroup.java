// Stand-in for the GPU renderer's live camera filter group.
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's live camera filter group: a FilterGroup that keeps the makeup
 * filter and the recording sink it is given.
 */
public class LiveFilterGroup extends FilterGroup {
    public void setMakeupFilter(CLMakeupLiveFilter filter) {
        keep("makeupFilter", filter);
    }

    /** The sink that receives the camera frames for recording. */
    public void setRecordingFilter(GPUImageRenderer.ValueCallback<? super GPUImageRenderer.Frame> sink) {
        keep("recordingFilter", sink);
    }
}
