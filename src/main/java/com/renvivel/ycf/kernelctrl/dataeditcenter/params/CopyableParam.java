/*
 * Contract for edit parameters that can produce a duplicate of themselves through copy().
 */
package com.renvivel.ycf.kernelctrl.dataeditcenter.params;

public interface CopyableParam
{
    CopyableParam copy();
}
