/*
 * A panel callback that can also export, reporting to an ExportListener.
 */
package com.renvivel.ycf.widgetpool.panel;

import com.renvivel.ycf.masteraccess.Exporter;

public interface ExportPanel
    extends PanelCallback
{

    public abstract void export(Exporter.ExportListener exportlistener);
}
