/*
 * Holds a focus effect's center, radius, mode and three focus sub-objects. The single constructor
 * assigns center, radius and mode directly, so their field defaults never survive. It fills the
 * sub-objects through copyFrom and keeps this instance's own objects. The getters return those
 * internal objects, so changes made through them alter this param.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

import com.torletro.clgpuimage.CLFocusEffectFilter;

public class FocusParam implements CopyableParam
{
    private int centerX = 0;
    private int centerY = 0;
    private float radius = 100f;
    /**
     * CIRCLE is always replaced, because the only constructor assigns mode, null included.
     */
    private CLFocusEffectFilter.FocusMode mode = CLFocusEffectFilter.FocusMode.CIRCLE;
    private CLFocusEffectFilter.FocusRegion startParams = new CLFocusEffectFilter.FocusRegion();
    private CLFocusEffectFilter.FocusShape endParams = new CLFocusEffectFilter.FocusShape();
    private CLFocusEffectFilter.FocusColor edgeParams = new CLFocusEffectFilter.FocusColor();

    public FocusParam(int centerX, int centerY, float radius,
                      CLFocusEffectFilter.FocusRegion startParams, CLFocusEffectFilter.FocusShape endParams, CLFocusEffectFilter.FocusColor edgeParams,
                      CLFocusEffectFilter.FocusMode mode)
    {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.mode = mode;
        // A null argument leaves the default sub-object in place, so these three fields never
        // become null.
        if (startParams != null)
            this.startParams.copyFrom(startParams);
        if (endParams != null)
            this.endParams.copyFrom(endParams);
        if (edgeParams != null)
            this.edgeParams.copyFrom(edgeParams);
    }

    @Override
    public CopyableParam copy()
    {
        // Fresh sub-objects are filled from this instance before construction, so the copy and the
        // original never share them.
        CLFocusEffectFilter.FocusRegion cloneStartParams = new CLFocusEffectFilter.FocusRegion();
        cloneStartParams.copyFrom(this.startParams);
        CLFocusEffectFilter.FocusShape cloneEndParams = new CLFocusEffectFilter.FocusShape();
        cloneEndParams.copyFrom(this.endParams);
        CLFocusEffectFilter.FocusColor cloneEdgeParams = new CLFocusEffectFilter.FocusColor();
        cloneEdgeParams.copyFrom(this.edgeParams);

        return new FocusParam(centerX, centerY, radius, cloneStartParams, cloneEndParams, cloneEdgeParams, mode);
    }

    public int getCenterX()
    {
        return centerX;
    }

    public int getCenterY()
    {
        return centerY;
    }

    public float getRadius()
    {
        return radius;
    }

    public CLFocusEffectFilter.FocusRegion getStartParams()
    {
        return startParams;
    }

    public CLFocusEffectFilter.FocusShape getEndParams()
    {
        return endParams;
    }

    public CLFocusEffectFilter.FocusColor getEdgeParams()
    {
        return edgeParams;
    }

    public CLFocusEffectFilter.FocusMode getMode()
    {
        return mode;
    }
}
