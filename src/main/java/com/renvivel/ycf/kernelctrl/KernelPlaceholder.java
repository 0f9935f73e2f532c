/*
 * Declares an empty class with no fields or methods.
 */
package com.renvivel.ycf.kernelctrl;

public class KernelPlaceholder {
}
