/*
 * Receives a panel's close, and its apply together with the toolbar host.
 */
package com.renvivel.ycf.widgetpool.panel;

import com.renvivel.ycf.widgetpool.toolbar.ToolBarHost;

public interface PanelCallback
{

    public abstract void onClose();

    public abstract void onApply(ToolBarHost toolbarhost);
}
