/*
 * Fixed list of nine RGB swatches for ColorSelectFragment, one per grid cell. The list must hold
 * at least as many colors as that fragment's page size of nine.
 */
package com.renvivel.ycf.widgetpool.common.colorpicker;

import com.renvivel.ycf.kernelctrl.DianaHelper;

public class ColorPalette
{
    public static final DianaHelper.RgbColor[] PRESET_COLORS =
        {
            new DianaHelper.RgbColor(248, 223, 193), new DianaHelper.RgbColor(251, 207, 204), new DianaHelper.RgbColor(236, 193, 158), new DianaHelper.RgbColor(220, 167, 123), new DianaHelper.RgbColor(238, 137, 129),
            new DianaHelper.RgbColor(152, 93, 51), new DianaHelper.RgbColor(187, 118, 79), new DianaHelper.RgbColor(131, 87, 74), new DianaHelper.RgbColor(100, 49, 22)
        };
}
