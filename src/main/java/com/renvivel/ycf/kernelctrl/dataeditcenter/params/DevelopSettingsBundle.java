/*
 * Groups a base and an adjusted DevelopSetting with an optional image buffer and tags, all in
 * final fields. The settings and the buffer are stored as given. Tags are taken as an unmodifiable
 * snapshot list, and null or empty tags become the empty list, so tags is never null. copy()
 * always throws UnsupportedOperationException.
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DevelopSettingsBundle implements CopyableParam
{
    public final DevelopSetting baseSetting;
    public final DevelopSetting adjustedSetting;
    public final ByteBuffer imageBuffer;
    public final List<String> tags;

    public DevelopSettingsBundle(DevelopSetting baseSetting, DevelopSetting adjustedSetting)
    {
        this(baseSetting, adjustedSetting, null, null);
    }

    public DevelopSettingsBundle(DevelopSetting baseSetting, DevelopSetting adjustedSetting, ByteBuffer imageBuffer, Collection<String> tags)
    {
        this.baseSetting = baseSetting;
        this.adjustedSetting = adjustedSetting;
        this.imageBuffer = imageBuffer;
        this.tags = tags == null || tags.isEmpty() ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<>(tags));
    }

    @Override
    public CopyableParam copy()
    {
        throw new UnsupportedOperationException();
    }

}
