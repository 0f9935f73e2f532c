// Stand-in for the GPU renderer's tone-curve mapping filter.
package com.torletro.clgpuimage;

/**
 * Stand-in for the GPU renderer's tone-curve mapping filter: it keeps the three control values,
 * the input span and sampling settings; its output levels are the control values as set.
 */
public class CurveMapFilter extends CLBaseFilter {
    private final boolean captureSupported;
    private int firstValue;
    private int secondValue;
    private int thirdValue;
    private int maxInput;
    private int sampleCount;
    private int inputSpan;
    private boolean pointsUpdated;

    public CurveMapFilter(boolean captureSupported) {
        this.captureSupported = captureSupported;
    }

    public void setFirstValue(int value) {
        firstValue = value;
    }

    public void setSecondValue(int value) {
        secondValue = value;
    }

    public void setThirdValue(int value) {
        thirdValue = value;
    }

    public void setMaxInput(int value) {
        maxInput = value;
    }

    public void setSampleCount(int value) {
        sampleCount = value;
    }

    public void setInputSpan(int value) {
        inputSpan = value;
    }

    public int getOutputLow() {
        return firstValue;
    }

    public int getOutputMid() {
        return secondValue;
    }

    public int getOutputHigh() {
        return thirdValue;
    }

    /** The distance between the low and high outputs. */
    public int getOutputExtent() {
        return thirdValue - firstValue;
    }

    public void updatePoints() {
        pointsUpdated = true;
    }

    public void resetPoints() {
        pointsUpdated = false;
    }
}
