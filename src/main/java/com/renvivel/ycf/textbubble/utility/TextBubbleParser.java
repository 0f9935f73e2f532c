/*
 * Loads text bubble templates from two sources: the built-in XML assets and downloaded templates
 * recorded in the template database. Each XML document is read into a Bubble by ModelX.parse and
 * then converted by toTemplate into a TextBubbleTemplate. Each template is wrapped in a
 * TextBubbleItem that holds its template id, version and download flag. Parsing failures are
 * logged and give null, which both loaders skip. In network test mode, files from an
 * external-storage folder are first fed through the download processing, so they appear as
 * downloaded records.
 */
package com.renvivel.ycf.textbubble.utility;

import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.renvivel.model.ModelX;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.template.StickerRecord;
import com.renvivel.ycf.database.more.template.TemplateFileInfoDao;
import com.renvivel.ycf.database.more.template.TemplateMetadataDao;
import com.renvivel.ycf.database.more.template.TemplateRecord;
import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.database.more.types.OrderType;
import com.renvivel.ycf.database.more.types.TemplateQuery;
import com.renvivel.ycf.database.more.unzipped.UnzippedBubbleMetadata;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.networkmanager.download.DownloadTemplateTask;
import com.renvivel.ycf.utility.model.NormalText;
import com.pf.common.io.IO;
import com.pf.common.utility.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class TextBubbleParser
{
    /**
     * Asset names resolved under BUBBLE_FOLDER. Their order is the order of the list returned by
     * loadBuiltInBubbles.
     */
    private static final String[] BUILT_IN_FILES = new String[]
                    {
            "textbubble001.xml",
            "textbubble002.xml",
            "textbubble003.xml",
            "textbubble004.xml",
            "textbubble005.xml",
            "textbubble006.xml",
            "textbubble007.xml",
            "textbubble008.xml",
            "textbubble009.xml",
            "textbubble010.xml",
            "textbubble011.xml",
            "textbubble012.xml"
                    };

    /**
     * Ends with a separator, so joining it to a name gives a path such as
     * "textbubble/textbubble001.xml".
     */
    public static final String BUBBLE_FOLDER = "textbubble" + File.separator;

    /**
     * ModelX.parse fills an instance from the XML text. toTemplate reads each Attribute's value.
     */
    public static class Bubble extends ModelX
    {
        public ModelX.Attribute guid;

        public ModelX.Attribute type;

        public ModelX.Attribute version;

        public ModelX.Attribute bubbleImage;

        public ModelX.Attribute thumbImage;

        public ModelX.Attribute textColor;

        public ModelX.Attribute strokeColor;

        public ModelX.Attribute font;

        public ModelX.Attribute textRect;

        public ModelX.Attribute textMatrix;

        public ModelX.Attribute textOpacity;

        public ModelX.Attribute bubbleOpacity;

        public ModelX.Attribute shadow;

        public NormalText normalText;

        public Bubble()
        {
        }

        /**
         * Converts each attribute through the TextBubbleTemplate helpers. The type is parsed from
         * type.toString() rather than from its value, and textData refers to the same NormalText
         * object.
         */
        public TextBubbleTemplate toTemplate()
        {
            TextBubbleTemplate template = new TextBubbleTemplate();
            template.color = TextBubbleTemplate.convertColorString(textColor.value);
            template.strokeColor = TextBubbleTemplate.convertColorString(strokeColor.value);
            template.fontFileName = font.value;
            template.imageFileName = bubbleImage.value;
            template.thumbnailFileName = thumbImage.value;
            template.guid = guid.value;
            template.sourceType = TextBubbleTemplate.SourceType.parse(type.toString());
            template.textBoxRect = TextBubbleTemplate.parseIntArray(textRect.value);
            template.transformValues = TextBubbleTemplate.parseFloatArray(textMatrix.value);
            template.textOpacity = TextBubbleTemplate.convertOpacityString(textOpacity.value);
            template.bubbleOpacity = TextBubbleTemplate.convertOpacityString(bubbleOpacity.value);
            template.shadowEnabled = Boolean.parseBoolean(shadow.value);
            template.version = TextBubbleTemplate.convertVersionString(version.value);
            template.textData = normalText;
            return template;
        }
    }

    /**
     * templateId is -1 for built-in bubbles. downloaded is the only field that can change after
     * construction.
     */
    public static class TextBubbleItem
    {
        public final long templateId;
        public final double version;
        public boolean downloaded;
        public final TextBubbleTemplate template;

        public TextBubbleItem(long templateId, double version, boolean downloaded, TextBubbleTemplate template)
        {
            this.templateId = templateId;
            this.downloaded = downloaded;
            this.version = version;
            this.template = template;
        }
    }

    /**
     * Opens the named file with the application AssetManager. Any exception is logged and gives
     * null, and the stream is closed in every case, including when it is null.
     */
    public static TextBubbleTemplate parseTemplateFromAsset(final String file)
    {
        TextBubbleTemplate result = null;

        AssetManager am = Globals.getContext().getAssets();
        InputStream inputStream = null;
        try
        {
            inputStream = am.open(file);
            result = parseTemplate(inputStream);
        }
        catch (Exception e)
        {
            Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("parseTemplateFromAsset | Exception for string ::" + file, e)));
        }
        finally
        {
            IO.closeQuietly(inputStream);
        }
        return result;
    }

    /**
     * Same as the asset loader but reads from a file-system path, for downloaded templates.
     */
    public static TextBubbleTemplate parseTemplateFromFile(final String file)
    {
        TextBubbleTemplate result = null;

        FileInputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(file);
            result = parseTemplate(inputStream);
        }
        catch (Exception e)
        {
            Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("parseTemplateFromFile | Exception for string ::" + file, e)));
        }
        finally
        {
            IO.closeQuietly(inputStream);
        }
        return result;
    }

    /**
     * Reads the whole stream as UTF-8 and joins the lines without separators, so line breaks
     * inside the XML are dropped. The caller closes the stream. The result is null when the stream
     * is null or ModelX returns no Bubble.
     */
    private static TextBubbleTemplate parseTemplate(final InputStream inputStream) throws IOException
    {
        if(inputStream != null)
        {
            StringBuilder sb = new StringBuilder();
            BufferedReader br= new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            while ((line= br.readLine()) != null)
                sb.append(line) ;

            Bubble bubble = ModelX.parse(Bubble.class, sb.toString());
            return bubble == null ? null : bubble.toTemplate();
        }
        return null;
    }

    /**
     * Files that fail to parse are skipped. Each item gets id -1, downloaded false and the
     * template's own version.
     */
    public static List<TextBubbleItem> loadBuiltInBubbles()
    {
        List<TextBubbleItem> result = new ArrayList<>();
        for(String file : BUILT_IN_FILES)
        {
            TextBubbleTemplate template = parseTemplateFromAsset(BUBBLE_FOLDER + file);
            if(template != null)
            {
                result.add(new TextBubbleItem(-1, template.version, false, template));
            }
        }
        return result;
    }

    public static List<TextBubbleItem> loadDownloadedBubbles()
    {
        // In test mode, local files are imported first so the query below includes them.
        if(NetworkManager.isTestMode())
            generateTestBubbles();

        List<TextBubbleItem> result = new ArrayList<>();
        // The query selects bubble-text records in download order. count is read once before the
        // loop, and each record is then fetched by its index.
        TemplateQuery query = new TemplateQuery(OrderType.Download, CategoryType.BUBBLETEXT);
        TemplateFileInfoDao mediaDao = MoreDatabaseProvider.getTemplateFileInfoDao();
        TemplateMetadataDao albumDao = MoreDatabaseProvider.getTemplateMetadataDao();

        for(int index = 0, size = mediaDao.count(query); index < size; index++)
        {
            TemplateRecord info = mediaDao.getByIndex(query, index);
            if(info == null)
                continue;

            UnzippedBubbleMetadata metadata = (UnzippedBubbleMetadata) info.getMetadata();
            if(metadata == null)
                continue;

            File folderFile = metadata.getFileForType(UnzippedBubbleMetadata.FileType.FOLDER);
            File xmlFile = metadata.getFileForType(UnzippedBubbleMetadata.FileType.XML);
            String baseFolder = (folderFile == null) ? null : folderFile.getAbsolutePath();
            String xmlFileName = (xmlFile == null) ? null : xmlFile.getAbsolutePath();
            // Records that lack either the unzipped folder or the XML file are skipped.
            if(TextUtils.isEmpty(baseFolder) || TextUtils.isEmpty(xmlFileName))
                continue;

            TextBubbleTemplate template = parseTemplateFromFile(xmlFileName);
            if(template != null)
            {
                // The source type is forced to DOWNLOAD, and the base path with a trailing
                // separator points the template at its unzipped folder.
                template.sourceType = TextBubbleTemplate.SourceType.DOWNLOAD;
                template.setBasePath(baseFolder + File.separator);

                long templateId = info.getTid();
                // The download flag comes from the metadata record and is false when no record
                // exists for the template id.
                StickerRecord record = albumDao.queryByTemplateId(templateId);
                boolean downloaded = (record != null) && record.isDownloaded();
                result.add(new TextBubbleItem(templateId, template.version, downloaded, template));
            }
        }
        return result;
    }

    /**
     * Registers each file in the external-storage bubble folder as a downloaded template. Each one
     * gets a new tid following the last stored id and fixed strings for its other fields.
     */
    private static void generateTestBubbles()
    {
        ArrayList<Long> originalTemplateIds = (ArrayList<Long>) MoreDatabaseProvider.getTemplateFileInfoDao().getAllIds();
        // The last id in the list is used as the base, or 0 when the list is empty, so the first
        // generated tid is then 1.
        long lastId = (originalTemplateIds.size() > 0) ? originalTemplateIds.get(originalTemplateIds.size() - 1) : 0L;

        String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/acmesoft/ypf/textbubble/";
        File folder = new File(folderPath);
        if(!folder.exists())
            return;

        for(File file : folder.listFiles())
        {
            JSONObject data = new JSONObject();
            try
            {
                // The pre-increment gives each file its own tid.
                data.put("tid", ++lastId);
                data.put("guid", "testGUID");
                data.put("type", CategoryType.BUBBLETEXT.name());
                data.put("name", file.getName());
                data.put("thumbnail", "THUMBNAIL_URL");
                data.put("downloadurl", "DOWNLOAD_URL");
                data.put("downloadchecksum", "DOWNLOAD_CHECKSUM");
                DownloadTemplateTask.processDownloadedFile(new StickerRecord(data), file);
            }
            catch (Exception e)
            {
                Log.e("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("[FrameCtrl] generateTestContent()", "occur an error: " + e.toString())));
            }
        }
    }

    /**
     * Deletes the template's file-info record by id.
     */
    public static void removeBubble(long templateId)
    {
        TemplateFileInfoDao mediaDao = MoreDatabaseProvider.getTemplateFileInfoDao();
        mediaDao.delete(templateId);
    }

    /**
     * Strictly greater than 1, so a scale of exactly 1.0 returns false.
     */
    public static boolean isScaleAboveOne(double scale)
    {
        return (scale > 1.0);
    }
}
