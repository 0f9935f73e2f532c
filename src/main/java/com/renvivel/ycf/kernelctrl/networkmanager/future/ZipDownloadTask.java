/*
 * A concrete zip download task whose createTask hook supplies a plain UrlDownloadTask for the URI
 * and target file, leaving the download flow to BaseDownloadZipTask.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.future;

import java.io.File;
import java.net.URI;

public final class ZipDownloadTask extends BaseDownloadZipTask
{
    @Override
    protected ProgressTask createTask(final URI uri, final File zip)
    {
        return createDownloader(uri, zip);
    }

    public ZipDownloadTask(final Object caller, final URI uri, final File expectedZip)
    {
        super(caller, uri, expectedZip);
    }

    protected UrlDownloadTask createDownloader(final URI uri, final File zip)
    {
        return new UrlDownloadTask(uri, zip);
    }
}
