/*
 * Builds the logger directory path inside the app's internal files folder and keeps two timestamp
 * formats fixed to the US locale.
 */
package com.renvivel.billing;

import com.pf.common.PfCommon;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogPaths {
    public static String getLogDirectory() {
        String logPath = null;
        try {
            logPath = PfCommon.getContext().getFilesDir().getPath() + File.separator + "Logger" + File.separator;
        } catch (Exception e) {}
        // This is null if the context or files-dir lookup throws. Otherwise it ends with a
        // separator, so a file name can be appended directly.
        return logPath;
    }

    private static final SimpleDateFormat logTimestampFormat = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.US);
    private static final SimpleDateFormat fileTimestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
}
