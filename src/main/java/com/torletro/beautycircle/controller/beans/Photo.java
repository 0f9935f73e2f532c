/*
 * Holds one gallery item as a serializable value: its file path, fixed at construction, plus a
 * last-modified time and a video flag that callers set afterwards.
 */
package com.torletro.beautycircle.controller.beans;

import java.io.Serializable;

public class Photo implements Serializable {
    private int id;
    private String path;   // Gallery Original Photo Path
    /**
     * Boxed Long, so it stays null until setLastModified is called.
     */
    private Long mLastModified;
    private boolean mIsVideo;

    public Photo(String path) {
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public Long getLastModified() {
        return mLastModified;
    }

    public void setLastModified(Long time) {
        mLastModified = time;
    }

    public boolean isVideo() {
        return mIsVideo;
    }

    public void setVideo(boolean isVideo) {
        mIsVideo = isVideo;
    }
}
