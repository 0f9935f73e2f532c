/*
 * Declares a single no-argument refresh call that DownloadItemAdapter implements.
 */
package com.renvivel.ycf.widgetpool.download;

public interface Refreshable {
    public void refresh();
}
