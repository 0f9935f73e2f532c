package com.renvivel.ycf.kernelctrl.gpuimage;

import com.torletro.clgpuimage.FilterGroup;

/** A group that draws its filters one after the other; empty, it passes the picture through. */
public class PassThroughFilter extends FilterGroup {
}
