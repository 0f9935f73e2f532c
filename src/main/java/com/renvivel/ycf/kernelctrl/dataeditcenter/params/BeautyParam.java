/*
 * Holds one beauty-filter setting in final fields: a name, an enabled flag, a filter type and an
 * effect mode, all fixed at construction. The shorter constructors chain to the four-argument one
 * and leave the missing parts null or false. copy() builds a new instance from the same four
 * values.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

import com.torletro.clgpuimage.IBeautyFilter2;

public class BeautyParam implements CopyableParam
{
    /**
     * Name and enabled flag have no getters here; they are only carried along by copy().
     */
    private final String name;
    private final boolean enabled;
    private final IBeautyFilter2.FilterType filterType;
    private final IBeautyFilter2.EffectMode effectMode;

    public BeautyParam()
    {
        this(null, false, null);
    }

    public BeautyParam(String name, boolean enabled, IBeautyFilter2.FilterType filterType)
    {
        this(name, enabled, filterType, null);
    }

    public BeautyParam(String name, boolean enabled, IBeautyFilter2.FilterType filterType, IBeautyFilter2.EffectMode effectMode)
    {
        this.name = name;
        this.enabled = enabled;
        this.filterType = filterType;
        this.effectMode = effectMode;
    }

    public IBeautyFilter2.FilterType getFilterType()
    {
        return filterType;
    }

    public IBeautyFilter2.EffectMode getEffectMode()
    {
        return effectMode;
    }

    @Override
    public CopyableParam copy()
    {
        return new BeautyParam(this.name, enabled, filterType, effectMode);
    }
}
