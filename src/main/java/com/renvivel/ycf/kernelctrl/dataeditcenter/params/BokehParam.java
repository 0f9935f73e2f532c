/*
 * Holds the settings for a bokeh effect built on focus data: a center point, a radius, a focus
 * mode, three focus sub-objects, and the bokeh mode, process mode and quality level. Each instance
 * owns its three sub-objects. The constructors fill them through copyFrom, and the getters hand
 * out those same objects, so a caller that changes one changes this param. copy() fills fresh
 * sub-objects and passes them to the full constructor.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

import com.torletro.clgpuimage.CLBokehEffectFilter;
import com.torletro.clgpuimage.CLFocusEffectFilter;

public class BokehParam implements CopyableParam
{
    private int centerX = 0;
    private int centerY = 0;
    private float radius = 100f;
    private CLFocusEffectFilter.FocusMode mode = CLFocusEffectFilter.FocusMode.NONE;
    private CLFocusEffectFilter.FocusRegion startParams = new CLFocusEffectFilter.FocusRegion();
    private CLFocusEffectFilter.FocusShape endParams = new CLFocusEffectFilter.FocusShape();
    private CLFocusEffectFilter.FocusColor edgeParams = new CLFocusEffectFilter.FocusColor();
    private CLBokehEffectFilter.BokehMode bokehMode = CLBokehEffectFilter.BokehMode.HEART;
    private CLBokehEffectFilter.ProcessMode processMode = CLBokehEffectFilter.ProcessMode.PREVIEW;
    private CLBokehEffectFilter.QualityLevel qualityLevel = CLBokehEffectFilter.QualityLevel.LEVEL_1;

    /**
     * This constructor keeps the remaining field defaults: center (0, 0), focus mode NONE, quality
     * LEVEL_1 and the default sub-objects.
     */
    public BokehParam(float radius, CLBokehEffectFilter.BokehMode bokehMode)
    {
        this.radius = radius;
        this.bokehMode = bokehMode;
        // The short constructor moves the process mode from the PREVIEW default to PRODUCTION; the
        // full constructor takes it from the caller.
        this.processMode = CLBokehEffectFilter.ProcessMode.PRODUCTION;
    }

    public BokehParam(int centerX, int centerY, float radius,
                      CLFocusEffectFilter.FocusRegion startParams, CLFocusEffectFilter.FocusShape endParams, CLFocusEffectFilter.FocusColor edgeParams,
                      CLFocusEffectFilter.FocusMode mode, CLBokehEffectFilter.BokehMode bokehMode, CLBokehEffectFilter.QualityLevel qualityLevel, CLBokehEffectFilter.ProcessMode processMode)
    {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.mode = mode;
        // A null argument keeps the object created by the field initializer, so these three fields
        // never become null.
        if (startParams != null)
            this.startParams.copyFrom(startParams);
        if (endParams != null)
            this.endParams.copyFrom(endParams);
        if (edgeParams != null)
            this.edgeParams.copyFrom(edgeParams);
        // Enum arguments, including the focus mode, are stored as given, null included; the field
        // defaults are not kept here.
        this.bokehMode = bokehMode;
        this.qualityLevel = qualityLevel;
        this.processMode = processMode;
    }

    @Override
    public CopyableParam copy()
    {
        // Each sub-object is copied into a new instance before construction, and the constructor
        // then copies it again into the new param's own objects.
        CLFocusEffectFilter.FocusRegion cloneStartParams = new CLFocusEffectFilter.FocusRegion();
        cloneStartParams.copyFrom(this.startParams);
        CLFocusEffectFilter.FocusShape cloneEndParams = new CLFocusEffectFilter.FocusShape();
        cloneEndParams.copyFrom(this.endParams);
        CLFocusEffectFilter.FocusColor cloneEdgeParams = new CLFocusEffectFilter.FocusColor();
        cloneEdgeParams.copyFrom(this.edgeParams);

        return new BokehParam(centerX, centerY, radius, cloneStartParams, cloneEndParams, cloneEdgeParams, mode, bokehMode, qualityLevel, processMode);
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

    public CLFocusEffectFilter.FocusMode getFocusMode()
    {
        return mode;
    }

    public CLBokehEffectFilter.BokehMode getBokehMode()
    {
        return bokehMode;
    }

    public CLBokehEffectFilter.QualityLevel getQualityLevel()
    {
        return qualityLevel;
    }

    public CLBokehEffectFilter.ProcessMode getProcessMode()
    {
        return processMode;
    }
}
