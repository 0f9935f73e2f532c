/*
 * Downloads a template archive, unzips it into a per-template cache directory, and records its
 * parsed metadata as a TemplateRecord in the database. The constructor creates the target file and
 * hands the download URI, that file and a callback to DownloadUriTask. On a finished download, the
 * callback extracts the archive and may delete it. It then saves metadata, runs a
 * DeleteTemplatesTask for the template id and notifies completion. For collages, extraction writes
 * the collage type and layout type onto the StickerRecord, and saveMetadata reads them back, so
 * extraction must come first. processDownloadedFile runs the same extract-and-save steps for an
 * archive already on disk, without any notifications.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.download;

import com.google.common.base.Joiner;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.template.CategoryWeight;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.database.more.template.TemplateRecord;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.CollageLayoutType;
import com.renvivel.ycf.database.more.types.CollageType;
import com.renvivel.ycf.database.more.unzipped.UnzippedBubbleMetadata;
import com.renvivel.ycf.database.more.unzipped.UnzippedCollageClassicMetadata;
import com.renvivel.ycf.database.more.unzipped.UnzippedCollageModernMetadata;
import com.renvivel.ycf.database.more.unzipped.UnzippedEffectMetadata;
import com.renvivel.ycf.database.more.unzipped.UnzippedFrameMetadata;
import com.renvivel.ycf.database.more.unzipped.UnzippedImageChefMetadata;
import com.renvivel.ycf.database.more.unzipped.UnzippedMetadata;
import com.renvivel.ycf.kernelctrl.collageComposer.CollageTemplateParser;
import com.renvivel.ycf.kernelctrl.networkmanager.ImmutableFraction;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.task.DeleteTemplatesTask;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TaskError;
import com.renvivel.ycf.kernelctrl.networkmanager.task.Timestamped;
import com.renvivel.ycf.textbubble.utility.TypefaceUtils;
import com.renvivel.ycf.utility.PathUtils;
import com.pf.common.utility.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DownloadTemplateTask extends DownloadUriTask implements Timestamped{

    private static final String TAG = "DownloadTemplateTask";

    /**
     * The record being downloaded. Its id keys every NetworkManager notification and also serves
     * as this task's timestamp.
     */
    final StickerRecord templateInfo;

    /**
     * Extraction target: <cacheRoot>/download/template/<id>_<subId>. For example, id 12 and subId
     * 3 end in "12_3".
     */
    private static final String getTemplateCacheDir(StickerRecord info){
        return NetworkManager.getCacheRootPath() + Globals.fileSeparator + "download" + Globals.fileSeparator + "template" + Globals.fileSeparator + info.getId() + "_" + info.getSubId();
    }

    /**
     * Mirrors the cache layout under the download root. It returns a builder so the caller can
     * append the archive's file name.
     */
    private static final StringBuilder getTemplateDownloadDir(StickerRecord info){
        return new StringBuilder().append(NetworkManager.getDownloadRootPath()).append(Globals.fileSeparator).append("download").append(Globals.fileSeparator)
                .append("template").append(Globals.fileSeparator).append(info.getId()).append("_").append(info.getSubId());
    }

    /**
     * The file name is the last segment of the URI path, so a path of /a/b/pack.zip gives
     * <downloadRoot>/download/template/12_3/pack.zip. If the file already exists, createNewFile
     * returns false and the existing file is reused. An IOException is logged and rethrown, which
     * makes the constructor fail before any download starts.
     */
    private static File createCacheFile(StickerRecord templateInfo) throws IOException{
        File file = new File(templateInfo.getDownloadUri().getPath());
        StringBuilder fullFileName = getTemplateDownloadDir(templateInfo).append(Globals.fileSeparator).append(file.getName());

        File result = new File(fullFileName.toString());
        result.getParentFile().mkdirs();

        try{
            result.createNewFile();
            Log.info(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("Cache file created: ", result.getAbsolutePath())));
        }catch(IOException e){
            Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("Failed to create cache file: ", result.getAbsolutePath())));
            throw e;
        }

        return result;
    }

    /**
     * Canonical paths resolve ".." segments, so "../x" cannot pass. The appended separator stops
     * /c/12_3x from counting as inside /c/12_3.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException{
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
    }

    /**
     * Returns the cache directory on success. It returns null if the archive cannot be opened or
     * if any exception occurs while extracting. Files written before a failure are left in place.
     */
    private static File extractTemplate(StickerRecord templateInfo, File templateFile){
        File cacheDir = new File(getTemplateCacheDir(templateInfo));
        cacheDir.mkdirs();
        PathUtils.createNoMediaFile(cacheDir);

        FileInputStream templateStream;
        try{
            templateStream = new FileInputStream(templateFile);
        }catch(FileNotFoundException e){
            Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("Exception: ", e)));
            return null;
        }

        BufferedInputStream bufferStream = new BufferedInputStream(templateStream);
        ZipInputStream zipStream = new ZipInputStream(bufferStream);

        // One 1 MiB buffer is reused for every entry.
        final int bufferSize = 1024 * 1024;
        byte[] buffer = new byte[bufferSize];

        File fileFullPath;
        String folderName = null;
        String filename;
        try{
            while(true){
                ZipEntry entry = zipStream.getNextEntry();

                if(entry == null){
                    break;
                }

                filename = entry.getName();

                // the first folder in the archive is treated as its root and stripped from entry names
                if(filename.endsWith("/") && folderName == null){
                    cacheDir.mkdirs();
                    folderName = filename;
                    continue;
                }

                // With no directory entry seen yet, the first entry containing a slash sets the
                // root to its parent prefix. For example, "pack/a.png" sets folderName to "pack/"
                // and the file is written as a.png. Entries outside that prefix keep their full
                // names.
                if(folderName == null){
                    int lastSlashIndex = filename.lastIndexOf("/");
                    if(lastSlashIndex != -1){
                        folderName = filename.substring(0, lastSlashIndex + 1);
                    }
                }

                if(folderName != null){
                    if(filename.startsWith(folderName)){
                        Log.verbose(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("filename 1: ", filename)));
                        filename = filename.substring(folderName.length());
                    }else{
                        Log.verbose(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("filename 2: ", filename)));
                    }
                }else{
                    Log.verbose(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("filename 3: ", filename)));
                }

                // The containment check runs on the stripped name. A failure throws, which the
                // outer catch turns into a null result.
                fileFullPath = new File(cacheDir, filename);
                if(!isInsideDir(cacheDir, fileFullPath)){
                    throw new IOException("Zip entry is outside of the target dir: " + entry.getName());
                }
                Log.info(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("Extracting file: ", fileFullPath.getAbsolutePath())));

                if(entry.isDirectory()){
                    fileFullPath.mkdirs();
                    continue;
                }

                // Archives may omit directory entries, so parent folders are created on demand.
                if(!fileFullPath.getParentFile().exists()){
                    fileFullPath.getParentFile().mkdirs();
                }

                try (FileOutputStream outputFileStream = new FileOutputStream(fileFullPath);
                     BufferedOutputStream bufferOutStream = new BufferedOutputStream(outputFileStream)) {
                while(true){

                    int extractedSize = zipStream.read(buffer);
                    if(extractedSize == -1){
                        break;
                    }

                    bufferOutStream.write(buffer, 0, extractedSize);

                }


                // Each entry's streams are closed at the end of their own try; the outer
                // finally block only closes the archive streams.
                bufferOutStream.flush();
                }

                zipStream.closeEntry();

                // Only collages inspect extracted files, and each file's name decides what is set.
                // If both JSON files are present, the later entry's type wins. layout.xml is
                // parsed to get orientation: height greater than width gives PORTRAIT, and equal
                // sizes give LANDSCAPE. getStyledTypeface is called for each text's font, and its
                // return value is not used.
                if(templateInfo.getCategoryType() == CategoryType.COLLAGES){
                    switch(fileFullPath.getName()){
                        case "collage_modern.json":
                            templateInfo.setCollageType(CollageType.MODERN);
                            break;
                        case "collage_classic.json":
                            templateInfo.setCollageType(CollageType.CLASSIC);
                            break;
                        case "layout.xml": {
                            CollageTemplateParser parser = new CollageTemplateParser(Globals.getInstance());
                            CollageTemplateParser.Collage collage = parser.loadTemplate(fileFullPath.getParentFile() + "/", fileFullPath.getName());
                            if(collage != null){
                                templateInfo.setCollageLayoutType(collage.getHeight() > collage.getWidth() ? CollageLayoutType.PORTRAIT : CollageLayoutType.LANDSCAPE);
                                for(CollageTemplateParser.Collage.Text text : collage.texts){
                                    TypefaceUtils.getStyledTypeface(text.fontFamily.value,
                                            text.fontStyle.getStyleFlags(), null);
                                }
                            }
                            break;
                        }
                    }

                }

            }

        }catch(Exception e){
            Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("Exception: ", e)));
            return null;
        }finally{
            // Closes the archive streams in order, from the zip wrapper down to the file stream. A
            // failure here is logged and does not change the return value.
            try{
                zipStream.close();
                bufferStream.close();
                templateStream.close();
            }catch(IOException e){
                Log.e(TAG, "Failed to close file");
            }
        }

        return cacheDir;
    }

    /**
     * Effects, image chefs and bubble text build metadata from the directory path alone, with 0.0
     * as the second argument. Frames and collages parse a JSON file from the directory. Any other
     * category returns null, and so does a collage whose type is neither CLASSIC nor MODERN.
     */
    private static UnzippedMetadata parseMetadata(File cacheFile, CategoryType categoryType, CollageType collageType){
        String absolutePath = cacheFile.getAbsolutePath();

        UnzippedMetadata metadata;
        if(categoryType == CategoryType.EFFECTS){
            metadata = new UnzippedEffectMetadata(absolutePath, 0.0);
        }else if(categoryType == CategoryType.IMAGECHEFS){
            metadata = new UnzippedImageChefMetadata(absolutePath, 0.0);
        }else if(categoryType == CategoryType.BUBBLETEXT){
            metadata = new UnzippedBubbleMetadata(absolutePath, 0.0);
        }else{
            String metadataFileName;

            if(categoryType == CategoryType.FRAMES){
                metadataFileName = "frame.json";
            }else if(categoryType == CategoryType.COLLAGES){
                if(collageType == CollageType.CLASSIC || collageType == CollageType.MODERN){
                    metadataFileName = collageType == CollageType.CLASSIC ? "collage_classic.json" : "collage_modern.json";
                }else{
                    Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("CollageType is not expected: ", collageType.name())));
                    return null;
                }
            }else{
                Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("CategoryType is not expected: ", categoryType.name())));
                return null;
            }

            BufferedReader br = null;
            String readLine;
            try{
                br = new BufferedReader(new FileReader(new File(cacheFile, metadataFileName)));
                // Only the first line is read, so the metadata JSON must fit on a single line. An
                // empty file returns null.
                readLine = br.readLine();

                if(readLine == null){
                    Log.e(TAG, "readLine() failed");
                    return null;
                }

                // If the first value is not a JSON object, the cast throws and the catch below
                // returns null.
                JSONObject jsonObject = (JSONObject) new JSONTokener(readLine).nextValue();
                if(categoryType == CategoryType.FRAMES){
                    metadata = UnzippedFrameMetadata.fromJson(cacheFile, jsonObject);
                }else{
                    if(collageType == CollageType.CLASSIC){
                        metadata = UnzippedCollageClassicMetadata.fromJson(cacheFile, jsonObject);
                    }else{
                        metadata = UnzippedCollageModernMetadata.fromJson(cacheFile, jsonObject);
                    }
                }
            }catch(Exception e){
                Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("exception: ", e)));
                return null;
            }finally{
                if(br != null){
                    try{
                        br.close();
                    }catch(IOException e){
                        Log.e(TAG, Joiner.on("").useForNull("null").join(Arrays.asList("br.close() exception: ", e)));
                    }
                }
            }
        }

        return metadata;
    }

    /**
     * Must run after extractTemplate, because the collage and layout types come from the extracted
     * files. acquiredTime is the current time in milliseconds. The category weight pairs the
     * category with the parsed metadata's version.
     */
    private static void saveMetadata(File cacheDir, StickerRecord templateInfo){
        final CategoryType categoryType = templateInfo.getCategoryType();
        final CollageType collageType = templateInfo.getCollageType();
        final CollageLayoutType collageLayoutType = templateInfo.getCollageLayoutType();
        final long id = templateInfo.getId();
        final long acquiredTime = new Date().getTime();
        final UnzippedMetadata metadata = parseMetadata(cacheDir, categoryType, collageType);
        final CategoryWeight categoryWeight = new CategoryWeight(categoryType, metadata.getVersion());

        TemplateRecord rec = new TemplateRecord(id, acquiredTime, metadata, categoryWeight, collageType, collageLayoutType, templateInfo.getSubId());
        MoreDatabaseProvider.getTemplateFileInfoDao().insert(rec);
    }

    /**
     * createCacheFile runs before the super call, so an IOException from it aborts construction.
     */
    public DownloadTemplateTask(final NetworkManager networkManager, final StickerRecord templateInfo) throws IOException{
        super(templateInfo.getDownloadUri(), createCacheFile(templateInfo), new DownloadCallback(){
            @Override
            public void onProgress(ImmutableFraction value){
                networkManager.notifyProgress(templateInfo.getId(), value);
            }

            @Override
            public void onResult(File templateFile){
                // The archive is deleted unless downloaded files should be kept. This happens
                // before the null check, so the archive is deleted even when extraction fails.
                final File cacheDir = extractTemplate(templateInfo, templateFile);

                if(!NetworkManager.shouldKeepDownloadedFiles()){
                    templateFile.delete();
                }

                if(cacheDir == null){
                    TaskError error = new TaskError(null, new Exception("unzip failed"));
                    networkManager.notifyError(templateInfo.getId(), error);
                    return;
                }

                saveMetadata(cacheDir, templateInfo);

                // DeleteTemplatesTask runs synchronously on this thread with a single-id list,
                // after the new record is inserted and before completion is reported.
                final long acquiredTemplate = templateInfo.getId();
                ArrayList<Long> tids = new ArrayList<Long>(1);
                tids.add(Long.valueOf(acquiredTemplate));
                new DeleteTemplatesTask(tids).run();

                networkManager.notifyComplete(acquiredTemplate);
            }

            @Override
            public void onError(TaskError error){
                networkManager.notifyError(templateInfo.getId(), error);
            }

            @Override
            public void onCancel(Void nothing){
                networkManager.notifyCancel(templateInfo.getId());
            }
        });

        this.templateInfo = templateInfo;
    }

    /**
     * Sends no progress, error or completion notifications and never deletes the archive. A failed
     * extraction just skips saving metadata.
     */
    public static void processDownloadedFile(final StickerRecord templateInfo, File templateFile){
        File cacheDir = extractTemplate(templateInfo, templateFile);
        if(cacheDir != null)
            saveMetadata(cacheDir, templateInfo);
    }

    /**
     * For example, id 42 gives "Task_Template_42".
     */
    public static String getTaskName(long templateId){
        return "Task_Template_" + Long.toString(templateId);
    }

    @Override
    public long getTimestamp(){
        return templateInfo.getId();
    }

}
