/*
 * Lists the makeup categories, each with a label string; UNDEFINED's label is empty.
 */
package com.renvivel.ycf.funcamdatabase;

public enum MakeupMode {
    LOOKS("Looks"),
    WIG("Hair"),
    FACE("Face"),
    EYE("Eye"),
    MOUTH("Mouth"),
    ACCESSORY("Accessories"),
    UNDEFINED("");

    private final String mFlurryName;

    private MakeupMode(String flurryName) {
        mFlurryName = flurryName;
    }
}
