/*
 * Describes a downloadable item by id, name, category and source URI.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.download;

import java.net.URI;

public interface DownloadItem {
    public long getId();

    public String getName();

    public String getCategory();

    public URI getUri();
}
