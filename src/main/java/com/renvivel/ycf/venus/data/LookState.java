/*
 * Pairs face parameters with look data. Both constructors create new FaceParams and LookData
 * objects, and the copy constructor builds them from the other state's values.
 */
package com.renvivel.ycf.venus.data;

import com.torletro.youcammakeup.jniproxy.FaceParams;

public final class LookState {
    public final FaceParams faceParams;
    public final LookData looksData;

    public LookState() {
        this.faceParams = new FaceParams();
        this.looksData = new LookData();
    }

    public LookState(LookState other) {
        this.faceParams = new FaceParams(other.faceParams);
        this.looksData = new LookData(other.looksData);
    }
}
