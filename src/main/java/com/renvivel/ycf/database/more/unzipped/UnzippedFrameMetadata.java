/*
 * Locates the files of an unzipped frame template, keyed by FileType in a map that getFileForType
 * reads. Two routes fill it. The static fromJson factory reads a version and optional per-type
 * file names from a JSONObject. The public constructor starts from default names and, for versions
 * up to 1.0, lets frame.json in the folder override them. Both routes use the enum constant's
 * name, such as THUMBNAIL, as the JSON key.
 */
package com.renvivel.ycf.database.more.unzipped;

import android.content.ContentValues;

import com.google.common.base.Joiner;
import com.renvivel.ycf.utility.JsonFileReader;
import com.pf.common.utility.Log;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UnzippedFrameMetadata extends UnzippedMetadata {

    public enum FileType {
        THUMBNAIL,
        FRAME,
        LAYOUT_XML,
    }

    protected final HashMap<FileType, File> fileMap = new HashMap<>();

    private static String fileNameOf(FileType fileType) {
        // The enum name is used as the json key.
        return fileType.toString();
    }

    /**
     * Factory method.
     */
    public static UnzippedFrameMetadata fromJson(File basePath, JSONObject jsonObject) {
        // A missing or non-numeric version throws JSONException, which is logged and yields null
        // instead of partial metadata.
        try {
            double version = jsonObject.getDouble("version");
            UnzippedFrameMetadata out = new UnzippedFrameMetadata(basePath, version);
            // For each type a name present in the JSON wins; an absent THUMBNAIL or FRAME stays
            // unmapped, so getFileForType returns null for it, while LAYOUT_XML falls back.
            for (FileType fileType : FileType.values()) {
                String fileName = jsonObject.optString(fileNameOf(fileType), null);
                if (fileName != null) {
                    out.fileMap.put(fileType, new File(basePath, fileName));
                }
                else if (fileType == FileType.LAYOUT_XML) {
                    // Fall back to the default layout.xml when the json has no entry.
                    out.fileMap.put(FileType.LAYOUT_XML, new File(out.getFile(), "layout.xml"));
                }
            }
            return out;
        }
        catch (JSONException ex) {
            Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList(ex)));
            return null;
        }
    }

    /**
     * Leaves fileMap empty; fromJson, its only caller here, fills the map afterwards.
     */
    private UnzippedFrameMetadata(File file, double version) {
        super(file, version);

        // template member initialization in fromJson()
    }

    public UnzippedFrameMetadata(final String basePath, final double version) {
        super(new File(basePath), version);

        // Defaults are set first, so any name missing from frame.json keeps its default path.
        fileMap.put(FileType.THUMBNAIL, new File(getFile(), "thumbnail.png"));
        fileMap.put(FileType.FRAME, new File(getFile(), "frame.png"));
        fileMap.put(FileType.LAYOUT_XML, new File(getFile(), "layout.xml"));

        // Versions up to 1.0 may name their files in frame.json.
        if (version <= 1.0) {
            File frameJsonFile = new File(basePath, "frame.json");
            if (frameJsonFile != null) {
                JSONObject frameJson = JsonFileReader.readJsonFile(frameJsonFile.getAbsolutePath());

                // optString with a null fallback returns null for an absent key, which leaves that
                // default in place; e.g. a frame.json with only FRAME set replaces frame.png and
                // keeps thumbnail.png and layout.xml.
                String thumbnailFilename = frameJson.optString(fileNameOf(FileType.THUMBNAIL), null);
                if (thumbnailFilename != null) {
                    fileMap.put(FileType.THUMBNAIL, new File(getFile(), thumbnailFilename));
                }

                String frameFilename = frameJson.optString(fileNameOf(FileType.FRAME), null);
                if (frameFilename != null) {
                    fileMap.put(FileType.FRAME, new File(getFile(), frameFilename));
                }

                String layoutXmlFilename = frameJson.optString(fileNameOf(FileType.LAYOUT_XML), null);
                if (layoutXmlFilename != null) {
                    fileMap.put(FileType.LAYOUT_XML, new File(getFile(), layoutXmlFilename));
                }
            }
        }
    }

    public File getFileForType(final FileType type) {
        return fileMap.get(type);
    }

    @Override
    public void bindContentValues(final ContentValues values) {
    }
}
