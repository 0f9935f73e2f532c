package com.renvivel.ycf.utility;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TemplateCategoryStatus;
import com.pf.common.utility.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Template category related utilities.
 */
public enum TemplateCategoryUtils {
    /**
     * There are no constants; the empty enum only holds static helpers and cannot be instantiated.
     */
    ;

    private static final String TAG = "TemplateCategoryUtils";

    /**
     * Returns the file path for saving template category status.
     *
     * @param categoryType the category type
     * @return {@code StringBuilder} of file path
     */
    private static StringBuilder getStatusFilePath(CategoryType categoryType) {
        StringBuilder path = new StringBuilder();
        // Without an external files directory the returned path stays empty.
        if (Globals.getInstance().getExternalFilesDir(null) != null) {
            // The layout is <external files dir>/TemplateCategoryUtils/<status file name>, one
            // file per category type.
            path.append(Globals.getInstance().getExternalFilesDir(null).getAbsolutePath())
                    .append(Globals.fileSeparator)
                    .append(TAG)
                    .append(Globals.fileSeparator)
                    .append(categoryType.getStatusFileName());
        }
        return path;
    }

    /**
     * Returns the file path for saving template category tree.
     *
     * @param categoryType the category type
     * @return {@code StringBuilder} of file path
     */
    private static StringBuilder getTreeFilePath(CategoryType categoryType) {
        StringBuilder path = new StringBuilder();
        if (Globals.getInstance().getExternalFilesDir(null) != null) {
            // This is the same directory as the status file, so the two files differ only by file
            // name.
            path.append(Globals.getInstance().getExternalFilesDir(null).getAbsolutePath())
                    .append(Globals.fileSeparator)
                    .append(TAG)
                    .append(Globals.fileSeparator)
                    .append(categoryType.getTreeFileName());
        }
        return path;

    }

    /**
     * Write the JSON object to the file, the content will be overwritten.
     *
     * @param file the file to save the JSON
     * @param json the JSON object to write
     */
    private static void writeJson(File file, JSONObject json) {
        FileWriter writer = null;
        try {
            // Creates the file if it is absent; FileWriter then truncates it, so earlier content
            // is replaced entirely.
            file.createNewFile();
            writer = new FileWriter(file);
            writer.write(json.toString());
            writer.flush();
        } catch (Exception e) {
            // Failures are only logged, so the caller cannot tell the write failed and a partially
            // written file may remain.
            Log.error(TAG, "dump json exception.", e);
        } finally {
            try {
                if (writer != null) writer.close();
            } catch (IOException e) {
                Log.error(TAG, "dump json writer close exception.", e);
            }
        }

    }

    /**
     * Reads the JSON object from the file.
     *
     * @param file the file to read the JSON from
     * @return a {@code JSONObject} parsed from the file, {@code null} is returned if any error
     * occurs
     */
    private static JSONObject readJson(File file) {
        BufferedReader input = null;
        try {
            StringBuilder sb = new StringBuilder();
            input = new BufferedReader(new FileReader(file));
            String line;
            while ((line = input.readLine()) != null) {
                // Line breaks are normalized to '\n', which JSON parsing ignores between tokens.
                sb.append(line).append('\n');
            }
            // An empty file or malformed text throws here, and the method returns null.
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Log.error(TAG, "get json exception.", e);
            return null;
        } finally {
            try {
                if (input != null) input.close();
            } catch (IOException e) {
                Log.error(TAG, "get json input close exception.", e);
            }
        }

    }

    /**
     * Save the template category status, advise to put all body to be run in a separate thread.
     *
     * @param categoryType the category type
     * @param collageTemplateStatus collageTemplateStatus to be saved
     */
    public static void dumpStatus(CategoryType categoryType,
            TemplateCategoryStatus collageTemplateStatus) {
        Log.info(TAG, "start dump collage status to json");
        StringBuilder path = getStatusFilePath(categoryType);
        if (path.length() == 0) {
            Log.error(TAG, "external files dir unavailable, skip dump collage status.");
            return;
        }
        File file = new File(path.toString());
        // Creates the TemplateCategoryUtils directory on first save and does nothing if it already
        // exists.
        file.getParentFile().mkdirs();
        writeJson(file, collageTemplateStatus.getJson());
    }

    /**
     * Create the template category status from saved data file, advise to put all body to be
     * run in a separate thread.
     *
     * @param categoryType the categoryType
     * @return the template category status, {@code null} is returned if any error occurs
     */
    public static TemplateCategoryStatus loadStatus(CategoryType categoryType) {
        Log.info(TAG, "start create collage status from json");
        StringBuilder collageFilePath = getStatusFilePath(categoryType);
        TemplateCategoryStatus categoryStatus = null;
        // When the file is missing or unreadable this is null; any exception the constructor
        // throws for it is caught below, and the method returns null.
        JSONObject jsonObj = readJson(new File(collageFilePath.toString()));
        try {
            categoryStatus = new TemplateCategoryStatus(jsonObj);
        } catch (Exception e) {
            Log.error(TAG, "create collage status from json failed.", e);
        }
        return categoryStatus;
    }

    /**
     * Save tree, advise to put all body to be run in a separate thread.
     *
     * @param categoryType the category type
     * @param rootNode the root node of the tree
     */
    public static void dumpTree(CategoryType categoryType, Object rootNode) {
        // With nothing to save, any existing tree file is left untouched.
        if (rootNode == null) {
            return;
        }
        Log.info(TAG, "start dump collage tree to json");
        StringBuilder collageFilePath = getTreeFilePath(categoryType);
        if (collageFilePath.length() == 0) {
            Log.error(TAG, "external files dir unavailable, skip dump collage tree.");
            return;
        }
        File treeFile = new File(collageFilePath.toString());
        treeFile.getParentFile().mkdirs();
        JSONObject jsonObj = categoryType.toJson(rootNode);
        // A null conversion skips the write, so the previous tree file stays in place.
        if (jsonObj != null) {
            writeJson(treeFile, jsonObj);
        }
    }

    /**
     * Load tree, advise to put all body to be run in a separate thread.
     *
     * @param categoryType the category type
     * @return tree built by the category type from the saved JSON
     */
    public static Object loadTree(CategoryType categoryType) {
        Log.info(TAG, "start create collage tree from json");
        StringBuilder collageFilePath = getTreeFilePath(categoryType);

        // fromJson receives null when the file is missing or unparsable and decides what that
        // yields.
        return categoryType.fromJson(readJson(new File(collageFilePath.toString())));
    }


}
