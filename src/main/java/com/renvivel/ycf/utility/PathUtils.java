/*
 * File-system helpers that create folders, mark a folder with an empty .nomedia file, delete trees
 * and split a file name at its extension. Failures are logged through Log rather than thrown, so
 * callers see them only through a return value where one exists.
 */
package com.renvivel.ycf.utility;

import com.google.common.base.Joiner;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class PathUtils {

    public static void createNoMediaFile(File folder) {
        File file = new File(folder, ".nomedia");
        try {

            // The file is created only when absent; the boolean from createNewFile is not checked,
            // and an IOException is only logged.
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            Log.error("Path", Joiner.on("").useForNull("null").join(Arrays.asList("Failed to create file: ", file.getAbsolutePath())));
        }
    }

    public static File ensureFolder(String strFolder) {
        File folder = new File(strFolder);
        // An existing path is returned even when it is not a directory; that case is only logged.
        if (folder.exists()) {
            Log.info("Path", "FOLDER.exists()");
            if (!folder.isDirectory()) {
                Log.error("Path", "!FOLDER.isDirectory()");
            }

        } else {
            boolean created = folder.mkdirs();
            if (created) {
                Log.info("Path", Joiner.on("").useForNull("null").join(Arrays.asList("FOLDER.mkdirs(): ", created)));

            } else {
                Log.error("Path", Joiner.on("").useForNull("null").join(Arrays.asList("FOLDER.mkdirs(): ", created)));
                // null comes back only when mkdirs fails, so callers must check for it.
                return null;
            }
        }
        return folder;
    }

    public static void deleteRecursively(File rootFile) {
        if (rootFile.isDirectory()) {
            // Children are deleted first because delete() fails on a non-empty directory.
            for (File child : rootFile.listFiles()) {
                deleteRecursively(child);
            }
        }

        if (!rootFile.delete()) {
            Log.error("Path", Joiner.on("").useForNull("null").join(Arrays.asList("file deletion failed, path: ", rootFile.getAbsolutePath())));
        }
    }

    /**
     * @param pathname file name
     * @return [ file name without ext, file ext ]
     */
    public static String[] splitExtension(String pathname) {
        int lastDot = pathname.lastIndexOf(".");
        // lastDot > 0 keeps a leading-dot name whole: ".nomedia" gives [".nomedia", ""],
        // "a.tar.gz" gives ["a.tar", "gz"] and "name." gives ["name", ""].
        String name = (lastDot > 0) ? pathname.substring(0, lastDot) : pathname;
        String ext = (lastDot > 0) ? pathname.substring(lastDot + 1) : "";
        return new String[] { name, ext };
    }

}
