/*
 * Keeps a recording status on top of one LiveRecordingFilter and forwards start, pause, resume and
 * stop to it. It also sets the global CameraUtils.Video recording flag on start, stop and cancel.
 * toggle() moves STOP to START, START or RESUME to PAUSE, and PAUSE to RESUME. It ignores UNKNOWN,
 * the state after construction and after cancel, so stop() must run before toggle() can start a
 * recording. Settings supply the size, name and fps, and the filter doubles as the renderer's
 * frame sink.
 */
package com.renvivel.ycf.funcam;

import com.torletro.clgpuimage.GPUImageRenderer;

public final class RecordingCtrl
{
    private final LiveRecordingFilter filter = new LiveRecordingFilter();
    /**
     * May be null; the getters then return -1, an empty name or 90 fps, and start() passes null to
     * the filter.
     */
    private LiveRecordingFilter.Settings settings;
    private Status status;
    private RecordingCallback listener;

    public RecordingCtrl()
    {
        reset();
    }

    public void setSettings(final LiveRecordingFilter.Settings settings)
    {
        this.settings = settings;
    }

    public int getWidth()
    {
        return settings == null ? -1 : settings.getWidth();
    }

    public int getHeight()
    {
        return settings == null ? -1 : settings.getHeight();
    }

    public String getName()
    {
        return settings == null ? "" : settings.getName();
    }

    public int getFps()
    {
        return settings == null ? 90 : settings.getFps();
    }

    public void reset()
    {
        status = Status.UNKNOWN;
    }

    public void toggle()
    {
        if (status == Status.STOP)
        {
            start();
        }
        else if (status == Status.START || status == Status.RESUME)
        {
            pause();
        }
        else if (status == Status.PAUSE)
        {
            resume();
        }
    }

    /**
     * stop() ends in STOP, so the next toggle starts again; cancel() ends in UNKNOWN, after which
     * toggle does nothing.
     */
    public void stop()
    {
        halt();
        CameraUtils.Video.setRecording(false);

        if (listener != null)
        {
            listener.onStop();
        }
    }

    public void cancel()
    {
        halt();
        CameraUtils.Video.setRecording(false);
        reset();
    }

    private void start()
    {
        status = Status.START;
        CameraUtils.Video.setRecording(true);
        filter.startRecording(settings);

        if (listener != null)
        {
            listener.onStart();
        }
    }

    private void pause()
    {
        status = Status.PAUSE;
        filter.pauseRecording();
    }

    private void resume()
    {
        status = Status.RESUME;
        filter.resumeRecording();
    }

    private void halt()
    {
        status = Status.STOP;
        filter.stopRecording();
    }

    public Status getStatus()
    {
        return status;
    }

    public void prepare()
    {
        filter.prepare();
    }

    public boolean isReady()
    {
        return filter.isReady();
    }

    public LiveRecordingFilter getFilter()
    {
        return filter;
    }

    public void release()
    {
        filter.release();
    }

    public void dispose()
    {
        filter.dispose();
    }

    /**
     * Returns the filter itself, so frames given to this callback reach the same filter that
     * records.
     */
    public GPUImageRenderer.ValueCallback<? super GPUImageRenderer.Frame> asSink()
    {
        return filter;
    }

    public void setFrameListener(final LiveRecordingFilter.FrameListener frameListener)
    {
        filter.setFrameListener(frameListener);
    }

    public void setStatusListener(final LiveRecordingFilter.StatusListener statusListener)
    {
        filter.setStatusListener(statusListener);
    }

    public interface RecordingCallback {
        void onStart();
        void onStop();
    }

    public enum Status {
        START,
        PAUSE,
        RESUME,
        STOP,
        UNKNOWN;

        /**
         * Only START and RESUME count as active; PAUSE does not.
         */
        public boolean isActive() {
            return this == START || this == RESUME;
        }

        public boolean isUnknown() {
            return this == UNKNOWN;
        }
    }
}
