/*
 * Records a failed multipart download (guid, uri, country and one entry per reported part) and
 * writes it out as plain text. The builder turns each MultiPartTaskManager.PartReport into a
 * MultipartInfo and keeps the error only as its stack-trace string. The object therefore holds
 * just strings and numbers for Gson in DownloadFailedLogDao. writeToFile stores its toString text
 * in the app files directory.
 */
package com.renvivel.ycf.funcamdatabase.downloadfailedlog;

import android.text.TextUtils;

import com.renvivel.ycf.Globals;
import com.pf.common.downloader.MultiPartTaskManager;
import com.pf.common.io.IO;
import com.pf.common.json.InheritedMarker;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

@InheritedMarker
public final class DownloadFailedLog {

    /**
     * guid only names the file written by writeToFile; toString never prints it.
     */
    private String guid;
    private String uri;
    private String country;

    /**
     * The builder always sets a non-null list, which toString iterates without a null check.
     */
    private List<MultipartInfo> errors;

    @InheritedMarker
    private static final class MultipartInfo {
        private int index;
        private long timeOut;
        private int downloadCount;
        private String exception;
    }

    /**
     * Returns the written file, or null if any step throws, Errors included.
     */
    public static File writeToFile(DownloadFailedLog log) {

        String path = IO.withTrailingSlash(Globals.getFilesDirPath());
        // TextUtils.isEmpty is true for both null and "", so both share downloadError.txt; a guid
        // of "abc" gives abc.txt in the files directory.
        path += TextUtils.isEmpty(log.guid) ? "downloadError.txt" : log.guid + ".txt";
        FileOutputStream out = null;
        final File file = new File(path);
        OutputStreamWriter os = null;

        try {
            if (file.exists()) {
                file.delete();
            }

            // If the parent can't be made, createNewFile is skipped and opening the
            // FileOutputStream throws, so null is returned.
            if (file.getParentFile().exists()|| file.getParentFile().mkdirs()) {
                file.createNewFile();
            }
            out = new FileOutputStream(file);
            os = new OutputStreamWriter(out);

            os.write(log.toString());
            os.flush();
        } catch (Throwable e) {
            return null;
        } finally {
            IO.closeQuietly(out);
            IO.closeQuietly(os);
        }

        return file;
    }

    @Override
    public String toString() {
        // The header, uri and country lines come first, then one five-line block per part in list
        // order, each line ending in Globals.lineSeparator.
        String s = "DownloadFailedLog" + Globals.lineSeparator;
        s += "uri: " + uri + Globals.lineSeparator;
        s += "country: " + country + Globals.lineSeparator;

        for (MultipartInfo e : errors) {
            s += "Multipart information" + Globals.lineSeparator;
            s += "index " + e.index + Globals.lineSeparator;
            s += "download count: " + e.downloadCount + Globals.lineSeparator;
            s += "timeOut: " + e.timeOut + Globals.lineSeparator;
            s += "exception: " + e.exception + Globals.lineSeparator;
        }

        return s;
    }

    private DownloadFailedLog() {
    }

    public static final class DownloadFailedLogBuilder {

        private String guid;
        private String uri;
        private String country;
        private List<MultiPartTaskManager.PartReport> errors;

        public DownloadFailedLogBuilder setGuid(String guid) {
            this.guid = guid;
            return this;
        }

        public DownloadFailedLogBuilder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        public DownloadFailedLogBuilder setCountry(String country) {
            this.country = country;
            return this;
        }

        public DownloadFailedLogBuilder setErrors(List<MultiPartTaskManager.PartReport> errors) {
            this.errors = errors;
            return this;
        }

        /**
         * errors must be set first: a null list throws NullPointerException in the loop below,
         * while an empty list just gives a log with no part blocks.
         */
        public DownloadFailedLog build() {
            DownloadFailedLog log = new DownloadFailedLog();
            log.guid = guid;
            log.uri = uri;
            log.country = country;

            log.errors = new ArrayList<>();

            for (MultiPartTaskManager.PartReport e : errors) {
                MultipartInfo info = new MultipartInfo();
                info.index = e.index;
                // downloadCount is filled from partIndex and timeOut from startTime, so those are
                // the values printed under those labels.
                info.downloadCount = e.partIndex;
                info.timeOut = e.startTime;
                info.exception = Log.getStackTraceString(e.error);
                log.errors.add(info);
            }

            return log;
        }
    }


}
