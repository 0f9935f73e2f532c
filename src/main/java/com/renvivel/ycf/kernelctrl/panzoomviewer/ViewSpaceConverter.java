/*
 * Declares a converter from an image-space point to a view-space offset, honouring a
 * free-transform flag, plus three plain mutable coordinate holders; only ViewSpace overrides
 * toString.
 */
package com.renvivel.ycf.kernelctrl.panzoomviewer;

public interface ViewSpaceConverter {
    ViewSpaceOffset convert(float imageSpaceX, float imageSpaceY, boolean freeTransformMode);

    class ImageSpace {
        public float offsetX;
        public float offsetY;
    }

    class ViewSpace {
        public float viewSpaceX;
        public float viewSpaceY;

        @Override public String toString() {
            return "ViewSpace [viewSpaceX=" + viewSpaceX +
                    ", viewSpaceY=" + viewSpaceY + "]";
        }
    }

    class ViewSpaceOffset {
        public float pointX;
        public float pointY;
    }
}
