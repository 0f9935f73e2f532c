/*
 * Holds the four fling directions a camera panel can report.
 */
package com.renvivel.ycf.widgetpool.panel;

public interface ICameraPanel
{

    public static enum FlingDirection
    {
        LEFT,
        RIGHT,
        UP,
        DOWN;

        private FlingDirection()
        {
        }
    }

}
