/*
 * Identifies a resource either by string key, with numericId set to -1, or by number, with key
 * null. Both fields are final, so copy() returns this same instance.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

public final class ResourceKey implements CopyableParam
{
    public final String key;
    public final long numericId;

    public ResourceKey(String key)
    {
        this.key = key;
        this.numericId = -1;
    }

    public ResourceKey(long numericId)
    {
        this.key = null;
        this.numericId = numericId;
    }

    @Override
    public CopyableParam copy()
    {
        return this;
    }
}
