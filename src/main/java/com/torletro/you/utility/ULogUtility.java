/*
 * Maps each LogType to a folder ulog/<type> under app-private files or the external cache and
 * creates that folder on every lookup. Each type has a fixed pair of getters, and the no-argument
 * form always asks for the private folder. writeLog resolves a type name, then appends one
 * time-stamped line to that type's private file for the current day. It is synchronized on the
 * class, so concurrent writers in this process never interleave their appends.
 */
package com.torletro.you.utility;

import android.content.Context;

import com.pf.common.PfCommon;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The module's log files: one folder per log type, one file per day. A path asked with
 * {@code isPrivate == false} is the shareable copy of that folder on external storage.
 */
public class ULogUtility {

    /**
     * The constant names are both the folder names and the strings writeLog matches, so renaming a
     * constant moves its folder and sends callers still passing the old name to General.
     */
    public enum LogType {
        General, XMPP, GCM, SendPhoto, Heartbeat, Notification, DB, VoiceCall, UnreadCnt, Umodule
    }

    private static String getLogPath(LogType type, boolean isPrivate) {
        Context context = PfCommon.getContext();
        // getExternalCacheDir can return null when external storage is unavailable; a null parent
        // makes new File treat "ulog/<type>" as a path relative to the working directory.
        File root = isPrivate ? context.getFilesDir() : context.getExternalCacheDir();
        File folder = new File(root, "ulog" + File.separator + type.name());
        // The mkdirs result is ignored because it is false both on failure and when the folder
        // already exists, so a failure only shows when a file is written.
        folder.mkdirs();
        return folder.getPath();
    }

    public static String getGeneralLogPath() { return getLogPath(LogType.General, true); }
    public static String getGeneralLogPath(boolean isPrivate) { return getLogPath(LogType.General, isPrivate); }
    public static String getXmppLogPath() { return getLogPath(LogType.XMPP, true); }
    public static String getXmppLogPath(boolean isPrivate) { return getLogPath(LogType.XMPP, isPrivate); }
    public static String getGcmLogPath() { return getLogPath(LogType.GCM, true); }
    public static String getGcmLogPath(boolean isPrivate) { return getLogPath(LogType.GCM, isPrivate); }
    public static String getSendPhotoLogPath() { return getLogPath(LogType.SendPhoto, true); }
    public static String getSendPhotoLogPath(boolean isPrivate) { return getLogPath(LogType.SendPhoto, isPrivate); }
    public static String getHeartbeatLogPath() { return getLogPath(LogType.Heartbeat, true); }
    public static String getHeartbeatLogPath(boolean isPrivate) { return getLogPath(LogType.Heartbeat, isPrivate); }
    public static String getNotificationLogPath() { return getLogPath(LogType.Notification, true); }
    public static String getNotificationLogPath(boolean isPrivate) { return getLogPath(LogType.Notification, isPrivate); }
    public static String getDbLogPath() { return getLogPath(LogType.DB, true); }
    public static String getDbLogPath(boolean isPrivate) { return getLogPath(LogType.DB, isPrivate); }
    public static String getVoiceCallLogPath() { return getLogPath(LogType.VoiceCall, true); }
    public static String getVoiceCallLogPath(boolean isPrivate) { return getLogPath(LogType.VoiceCall, isPrivate); }
    public static String getUnreadCountLogPath() { return getLogPath(LogType.UnreadCnt, true); }
    public static String getUnreadCountLogPath(boolean isPrivate) { return getLogPath(LogType.UnreadCnt, isPrivate); }
    public static String getUmoduleLogPath() { return getLogPath(LogType.Umodule, true); }
    public static String getUmoduleLogPath(boolean isPrivate) { return getLogPath(LogType.Umodule, isPrivate); }

    /**
     * Appends one time-stamped line to today's file of the log type named by {@code type}; an
     * unknown name goes to the general log.
     */
    public static synchronized void writeLog(String type, String message) {
        // General is the fallback when no constant name matches exactly; the match is
        // case-sensitive, so "xmpp" is logged under General.
        LogType logType = LogType.General;
        for (LogType t : LogType.values()) {
            if (t.name().equals(type)) {
                logType = t;
            }
        }
        Date now = new Date();
        // Both formatters are built per call because SimpleDateFormat is not thread-safe, and
        // Locale.US keeps ASCII digits; a message "hi" at five past nine is written as
        // "09:05:00.000 hi".
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now);
        // The append flag keeps the day's earlier lines, and the name changes at local midnight,
        // which starts a new file.
        try (FileWriter writer = new FileWriter(new File(getLogPath(logType, true), "log_" + day + ".txt"), true)) {
            writer.write(time + " " + message + "\n");
        } catch (IOException e) {
            // A failed write is only printed; the caller is never told.
            e.printStackTrace();
        }
    }
}
