package com.renvivel.ycf.kernelctrl.networkmanager.task;

/**
 * Content that reports a timestamp as a long. The interface fixes no unit.
 */
public interface Timestamped {

    /**
     * Return the content timestamp
     */
    public long getTimestamp();

}
