package com.renvivel.ycf.venus;

import android.graphics.PointF;

import b.a.d;

import java.util.ArrayList;

@b.a.a_2
@d
public class FaceAlignData {
    public ArrayList<PointF> point_list = new ArrayList<>();

    public FaceAlignData() {
    }
}
