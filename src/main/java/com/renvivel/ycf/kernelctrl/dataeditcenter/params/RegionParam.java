/*
 * Holds a region as a center point, a float array of points, an angle and a feather value, all set
 * by the constructor. The constructor and copy() pass the PointF and the array by reference. A
 * copy and its source therefore share them, and a change to either object shows in both.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

import android.graphics.PointF;

public class RegionParam implements CopyableParam
{
    private PointF center;
    private float[] points;
    private float angle;
    private float feather;

    public RegionParam(PointF center, float[] points, float angle, float feather){
        this.center = center;
        this.points = points;
        this.angle = angle;
        this.feather = feather;
    }

    public PointF getCenter()
    {
        return center;
    }

    public float[] getPoints()
    {
        return points;
    }

    public float getAngle()
    {
        return angle;
    }

    public float getFeather()
    {
        return feather;
    }

    @Override
    public CopyableParam copy()
    {
        return new RegionParam(this.center, this.points, this.angle, this.feather);
    }
}
