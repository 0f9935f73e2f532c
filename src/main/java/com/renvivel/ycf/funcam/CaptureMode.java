/*
 * Lists the four capture modes a caller can choose between.
 */
package com.renvivel.ycf.funcam;

public enum CaptureMode {
    GENERAL,
    TOUCH,
    WAVE_DETECT,
    DETECT
}
