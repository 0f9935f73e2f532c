/*
 * Declares an interface with no methods, which TopToolBar implements.
 */
package com.renvivel.ycf.widgetpool.toolbar;

public interface ToolBarHost {
}
