/*
 * Mutable holder for a public, initially empty list of 2D points.
 */
package com.renvivel.ycf.venus;

import android.graphics.PointF;

import java.util.ArrayList;

public class FaceAlignData {
    public ArrayList<PointF> point_list = new ArrayList<>();

    public FaceAlignData() {
    }
}
