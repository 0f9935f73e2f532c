/*
 * Builds template lists from plist catalogs, mh3 files or bare folders, and keeps every result in
 * one static list. loadTemplates and loadFromFile both hand an XML pull parser to a
 * TemplateCatalog built with the shared scale and basePath. loadDirectory scans a folder: it sends
 * each .plist to loadFromFile, parses each .mh3 with MumphTemplateParser into a Template3, and
 * adds one template named after the folder when nothing loads. basePath is read as each catalog or
 * template is built, so setBasePath has to run before loading. All state is static, so each call
 * replaces the last reader and template list while allTemplates only grows.
 */
package com.torletro.roma.loader;

import android.content.Context;

import com.torletro.mumph2.MumphTemplateParser;
import com.torletro.roma.catalog.TemplateCatalog;
import com.torletro.roma.entity.ImageAttrib;
import com.torletro.roma.util.BitmapUtils2;
import com.torletro.roma.util.WeLog;
import com.torletro.roma.entity.Template;
import com.torletro.roma.entity.Template3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The Collage Template Loader is used to load multiple templates from the
 * different directory. Using loadTemplates to load templates.
 */
public class TemplateLoader {

    private static final String tag = TemplateLoader.class
            .getSimpleName();

    /**
     * Result of the most recent catalog load, replaced by each call to loadTemplates or
     * loadFromFile.
     */
    private static ArrayList<Template> templates = null;
    /**
     * Running list of every template loaded by any method here; it is never cleared, so loading
     * the same source twice adds its templates twice.
     */
    private static ArrayList<Template> allTemplates = new ArrayList<Template>();
    private static TemplateCatalog reader = null;
    /**
     * Replaced by a fresh parser for each mh3 file, whose getDict result is passed into that
     * file's Template3.
     */
    private static MumphTemplateParser mumphParser = null;
    /**
     * No method here assigns it, so every catalog receives 1.0.
     */
    private static double scale = 1.0;
    /**
     * Null until setBasePath runs; each catalog and template receives the value current when it is
     * created.
     */
    private static String basePath = null;
    
    /**
     * Loads the collage templates.
     */
    public static ArrayList<Template> loadTemplates(Context context, XmlPullParser xpp) {
        // Set only when the catalog returns a non-null list, so an empty list still counts as a
        // load and is returned.
        boolean hasTemplate = false;
        
        reader = new TemplateCatalog(xpp, scale, basePath);
        if (reader != null) {
            templates = reader.loadTemplates(context);
            if (templates != null) {
                hasTemplate = true;
            }
        }
        
        if (hasTemplate) {
            // Appending before returning keeps getAllTemplates in step with every successful load.
            allTemplates.addAll(templates);
            return templates;
        }
        
        // Null rather than an empty list tells the caller the catalog produced nothing.
        return null;
    }
    
    /**
     * Directly parse the plist file.
     */
    public static ArrayList<Template> loadFromFile(String path, String filename, String templateType) throws FileNotFoundException, XmlPullParserException{
        boolean hasTemplate = false;
        XmlPullParserFactory parserFactory;
        // Each file gets its own namespace-aware parser, so no parser state carries over from an
        // earlier file.
        parserFactory = XmlPullParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        XmlPullParser parser = parserFactory.newPullParser();        
        // Path and filename are joined with no separator added, so path must already end with one:
        // '/t/retro/' and 'a.plist' give '/t/retro/a.plist'.
        File f = new File(path+filename);
        // A missing file throws FileNotFoundException here, before the try, so no stream is left
        // open.
        FileInputStream in = new FileInputStream(f);
        try {
        parser.setInput(in, null);
        
        reader = new TemplateCatalog(parser, scale, basePath);
        if (reader != null) {
            // Unlike loadTemplates, this passes the template type and the directory path to the
            // catalog.
            templates = reader.loadTemplatesWithPath(templateType, path);
            if (templates != null) {
                hasTemplate = true;
            }
        }
        } finally {
            // Closing in finally releases the file even when setInput or the catalog throws; those
            // exceptions still reach the caller.
            closeQuietly(in);
        }
        
        if (hasTemplate) {
            allTemplates.addAll(templates);            
            return templates;
        }
        return null;
    }
    
    
    /**
     * This function will grab filename from given dirPath and detect the
     * extension is .plist or .mh3 (mumph). If (.plist), this will call
     * loadFromFile to get template configuration. Otherwise, this function will
     * use mumph to get template configuration.
     * 
     * @param dirPath The template path
     * @param templateType the template type
     * @return the loaded templates, or null if none
     */
    public static ArrayList<Template> loadDirectory(Context context, String dirPath, String templateType) {
        // Stays null unless a template is created, so a missing or unreadable directory returns
        // null rather than an empty list.
        ArrayList<Template> templateList = null;
        // Set by either a plist or an mh3 success; if it is still false after the scan, the
        // folder-named default template is added.
        boolean hasPlistTemplate = false;

        if (dirPath != null) {
            File directoryFile = new File(dirPath);
            // listFiles returns null when dirPath is not a readable directory, which skips
            // everything, including the default template.
            File[] listOfFiles = directoryFile.listFiles();
            if (listOfFiles != null) {
                for (File file : listOfFiles) {
                    if (file.isFile()) {
                        String fileName = file.getName();
                        // Splits only at the last dot that has non-dot characters after it:
                        // 'a.b.plist' gives ['a.b', 'plist'], while 'readme' gives one part and is
                        // skipped.
                        String fileNames[] = fileName.split("\\.(?=[^\\.]+$)");
                        if (fileNames.length < 2)
                            continue;
                        // Extensions are compared ignoring case, so '.PLIST' and '.Mh3' are
                        // handled too.
                        if (fileNames[1].equalsIgnoreCase("plist")) {
                            WeLog.logInfo(tag, fileNames[0]+ " has extension ."+ fileNames[1]);
                            // Rebuilds the same name the file already had.
                            fileName = fileNames[0] +"."+ fileNames[1];
                            try {
                                // A failure in one plist is printed and skipped, so the rest of
                                // the directory still loads.
                                ArrayList<Template> loaded = loadFromFile(dirPath, fileName, templateType);
                                if (loaded != null) {
                                    if (templateList == null)
                                        templateList = new ArrayList<Template>();
                                    templateList.addAll(loaded);
                                    hasPlistTemplate = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if (fileNames[1].equalsIgnoreCase("mh3")) {

                            mumphParser = new MumphTemplateParser();

                            // If creating the factory or opening the file fails, the exception is
                            // only printed; parsing below is still attempted, inside its own
                            // catch.
                            XmlPullParser parser = null;
                            FileInputStream mh3Stream = null;
                            try {
                                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                                parserFactory.setNamespaceAware(true);
                                parser = parserFactory.newPullParser();
                                // An explicit separator is inserted here, whereas loadFromFile
                                // joins path and name without one.
                                File f = new File(dirPath + File.separator
                                        + file.getName());
                                WeLog.logInfo(tag, dirPath + File.separator
                                        + file.getName());
                                WeLog.logInfo(tag, f.getAbsolutePath());
                                mh3Stream = new FileInputStream(f);
                                parser.setInput(mh3Stream, null);
                            } catch (XmlPullParserException e) {
                                e.printStackTrace();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            // Stays false when the Mumph parser rejects the file, in which case no
                            // template is made.
                            boolean isValid = false;
                            Template template = null;
                            try {
                                if (mumphParser != null) {
                                    isValid = mumphParser.parse(parser);
                                }
                                if (isValid) {
                                    // Drops the first 11 characters of the base name; for example,
                                    // 'abcdefghijkretro' gives 'retro'. A shorter base name makes
                                    // substring throw, and the catch below skips the file.
                                    String imageName = fileNames[0].substring(11);
                                    // Built from the parsed Mumph dictionary, the directory and
                                    // the shared basePath.
                                    template = new Template3(context, dirPath, "%@", templateType, imageName, 0,
                                            null, mumphParser.getDict(), basePath);
                                    if (template != null) {
                                        // Thumbnails are looked up in dirPath under the derived
                                        // image name.
                                        template.loadThumbnails(dirPath, imageName);

                                        // Every style field is set to null, so none is read from
                                        // the mh3 file, and applyStyleDefaults runs after all of
                                        // them; the default template below uses the same sequence.
                                        ImageAttrib info = new ImageAttrib();
                                        info.setStyleName(imageName);
                                        info.setTextMatrix(null);
                                        info.setFontSize(null);
                                        info.setFontName(null);
                                        info.setOldTextStyle(null);
                                        info.setCapital(null);
                                        info.setShadowType(null);
                                        info.setFontColor(null);
                                        info.setBorderColor(null);
                                        info.setFontRect(null);
                                        info.setAlternateFontRect(null);
                                        info.setOverlayPhoto(null);
                                        info.setOverlayPhoto2(null);
                                        info.setBackgroundPhoto(null);
                                        info.setUserPhotoMatrix(null);
                                        info.setUserPhotoFilter(null);
                                        info.setDefaultText(null);
                                        info.setFilteroverlay(null);
                                        info.setFilteroverlay2(null);
                                        info.setOverlayPhotoMode(null);
                                        info.setPhotoYOffset(null);
                                        info.setTextLayer(null);
                                        info.setSourceText(null);
                                        info.applyStyleDefaults();
                                        template.setAttributes(info);
                                        if (templateList == null)
                                            templateList = new ArrayList<Template>();
                                        templateList.add(template);
                                        // Added to allTemplates directly because this branch does
                                        // not go through loadFromFile, which records the plist
                                        // templates.
                                        allTemplates.add(template);
                                        hasPlistTemplate = true; // don't use
                                                                 // folder name
                                                                 // to create
                                                                 // template
                                    }
                                }
                            } catch (Exception e) {
                                // Any parse or construction failure is printed and the file
                                // skipped; finally still closes its stream.
                                e.printStackTrace();
                            } finally {
                                closeQuietly(mh3Stream);
                            }
                        }
                    }
                }
                          
                //Create default template named after the folder if the folder
                //doesn't contain any loadable plist or mh3.
                if (!hasPlistTemplate) {
                    // Drops the final separator and what follows it. For '/t/Retro/' this leaves
                    // '/t/Retro', so the name below is 'Retro'; '/t/Retro' without a trailing
                    // separator would give 't'. A dirPath with no separator at all makes substring
                    // throw out of this method.
                    String folderName = dirPath.substring(0,
                            dirPath.lastIndexOf(File.separator));
                    String templateName = folderName.substring(
                            folderName.lastIndexOf(File.separator) + 1,
                            folderName.length());
                    // A plain Template rather than Template3, because there is no Mumph dictionary
                    // to build from.
                    Template template = new Template(0, "%@", templateType, templateName, 0, null,
                            BitmapUtils2.randomId() + 0, basePath);
                    // Thumbnails are looked up in dirPath under the folder name.
                    template.loadThumbnails(dirPath, templateName);

                    ImageAttrib info = new ImageAttrib();
                    info.setStyleName(templateName);// set to
                                                    // folder
                                                    // name
                    info.setTextMatrix(null);
                    info.setFontSize(null);
                    info.setFontName(null);
                    info.setOldTextStyle(null);
                    info.setCapital(null);
                    info.setShadowType(null);
                    info.setFontColor(null);
                    info.setBorderColor(null);
                    info.setFontRect(null);
                    info.setAlternateFontRect(null);
                    info.setOverlayPhoto(null);
                    info.setOverlayPhoto2(null);
                    info.setBackgroundPhoto(null);
                    info.setUserPhotoMatrix(null);
                    info.setUserPhotoFilter(null);
                    info.setDefaultText(null);
                    info.setFilteroverlay(null);
                    info.setFilteroverlay2(null);
                    info.setOverlayPhotoMode(null);
                    info.setPhotoYOffset(null);
                    info.setTextLayer(null);
                    info.setSourceText(null);
                    info.applyStyleDefaults();
                    template.setAttributes(info);
                    if (templateList == null)
                        templateList = new ArrayList<Template>();
                    templateList.add(template);
                    // Recorded in allTemplates, as the mh3 branch does.
                    allTemplates.add(template);
                }
                

            }
        }

        // Holds the plist and mh3 results together, or only the default template, or null.
        return templateList;
    }
    
    /**
     *
     * @return An array of all of the loaded collage templates.
     */
    public static ArrayList<Template> getAllTemplates() {
        // Returns the shared list itself, so changes made by a caller show up in later reads.
        return allTemplates;
    }

    public static double getFormatVersion() {
        // Constant 3.0 whatever files were loaded.
        return 3.0;
    }

    public static void setBasePath(String aBasePath) {
        // Affects only catalogs and templates built after this call; those already made keep the
        // value they received.
        basePath = aBasePath;
    }

    /**
     * Ignores null so callers can pass a stream that never opened; a close failure is printed, not
     * thrown, so it cannot replace the load's own result or exception.
     */
    private static void closeQuietly(FileInputStream in) {
        if (in == null)
            return;
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
