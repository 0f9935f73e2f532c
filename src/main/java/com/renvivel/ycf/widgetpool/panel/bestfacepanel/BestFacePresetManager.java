/*
 * Loads, saves and deletes beauty presets, each of which describes a list of face-retouch effects
 * stored as XML. Loading starts up to two background tasks, one over the bundled asset folder and
 * one over a download folder on storage. Each task lists the .xml files, parses each file into a
 * FaceTemplate and merges the results into shared lists and a guid map held in Globals. Saving
 * goes the other way: the effect settings are serialized to XML and written to the download folder
 * beside a face-cropped JPEG thumbnail, then read back and appended to the user list. Effect type
 * strings in the XML map to and from StatusManager panels in both directions.
 */
package com.renvivel.ycf.widgetpool.panel.bestfacepanel;

import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Xml;

import com.renvivel.ycf.Globals;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.ycf.kernelctrl.status.ImageState;
import com.renvivel.ycf.kernelctrl.status.ImageStateSource;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.kernelctrl.viewengine.ImageBuffer;
import com.renvivel.ycf.kernelctrl.viewengine.ViewEngine;
import com.renvivel.ycf.utility.BitmapUtils2;
import com.renvivel.ycf.utility.PathUtils;
import com.renvivel.ycf.venus.VenusHelper;
import com.renvivel.ycf.widgetpool.panel.effectpanel.EffectUtility;
import com.renvivel.ycf.widgetpool.panel.generalbeautifierpanel.GeneralBeautifierPanel;
import com.pf.common.utility.Log;
import com.pf.common.utility.NamedPreferences;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class BestFacePresetManager
{
    public static String originalPresetName = "best_face_original_preset";
    public static float defaultScale = 1.0f;

    /**
     * The instance is created when this holder class is first initialized, on the first
     * getInstance call; class initialization runs once, so concurrent first calls all receive the
     * same instance.
     */
    private static class SingletonHolder
    {
        private static final BestFacePresetManager INSTANCE = new BestFacePresetManager();
    }

    public static BestFacePresetManager getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Completion hook for the loaders; PresetLoadTask and loadPresets always pass null because the
     * type argument is Void.
     */
    public interface Callback<T>
    {
        void onResult(T result);
    }

    /**
     * A source is loaded only while its Globals list is still null. The lists are created here, on
     * the calling thread, before the task runs, so any later call sees them as non-null and
     * invokes its callback at once with null, whether or not the first load has finished. When a
     * task is started, its callback runs from onPostExecute after the lists have been filled.
     */
    public void loadPresets(Callback<Void> onAssetsPresetsParsed, Callback<Void> onDownloadPresetsParsed)
    {
        Log.info("BC_LOG", "[parseBestFacePreset] enter");

        if(Globals.getInstance().bestFaces == null)
        {
            Globals.getInstance().bestFaces = new ArrayList<BestFaceDataCenter.FaceTemplate>();
            Globals.getInstance().bestFacesByName = new ConcurrentHashMap<String, BestFaceDataCenter.FaceTemplate>();
            new PresetLoadTask(onAssetsPresetsParsed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "assets://instantBeautify/");
        }
        else if (onAssetsPresetsParsed != null)
        {
            onAssetsPresetsParsed.onResult(null);
        }

        if(Globals.getInstance().bestFacesList == null)
        {
            Globals.getInstance().bestFacesList = new ArrayList<BestFaceDataCenter.FaceTemplate>();
            // getSaveFolder ends with a separator, so the bare file names from listPresetFiles can
            // be appended to it to form full paths.
            new PresetLoadTask(onDownloadPresetsParsed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getSaveFolder());
        }
        else if (onDownloadPresetsParsed != null)
        {
            onDownloadPresetsParsed.onResult(null);
        }

    }

    /**
     * Parsed templates collect in the task's own lists during doInBackground and are added to the
     * Globals lists only in onPostExecute, which AsyncTask runs on the main thread, so those
     * ArrayLists are not appended to from the worker thread. bestFacesByName is the exception: it
     * is written from the worker thread, and loadPresets creates it as a ConcurrentHashMap.
     */
    private class PresetLoadTask extends AsyncTask<String, Void, Void>
    {
        private Callback<Void> callback = null;
        /**
         * Templates for which hasIndex holds; onPostExecute moves them into bestFacesList, while
         * the next list's templates go to bestFaces.
         */
        private final List<BestFaceDataCenter.FaceTemplate> loadedList = new ArrayList<BestFaceDataCenter.FaceTemplate>();
        private final List<BestFaceDataCenter.FaceTemplate> loadedFaces = new ArrayList<BestFaceDataCenter.FaceTemplate>();

        PresetLoadTask(Callback<Void> callback)
        {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            return loadPresets(params);
        }

        protected Void loadPresets(String... folderPaths)
        {
            for(String folderPath: folderPaths)
            {
                String[] files = listPresetFiles(folderPath);
                if (files == null)
                {
                    break;
                }
                final int fileSize = files.length;
                for(int i = 0; i < fileSize; i++)
                {
                    BestFaceDataCenter.FaceTemplate preset = parsePresetXml(folderPath + files[i]);
                    // skip presets that could not be parsed
                    if(preset == null)
                    {
                        continue;
                    }
                    // A SKU's items name their presets by guid.
                    Globals.getInstance().bestFacesByName.put(preset.guid, preset);
                    // The split depends on the index that parsePresetDocument takes from the
                    // savedCounter attribute, which is -1 when the attribute is absent;
                    // buildPresetXml writes that attribute for every saved preset.
                    if(preset.hasIndex())
                    {
                        loadedList.add(preset);
                    }
                    else
                    {
                        loadedFaces.add(preset);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The results are appended to the existing lists rather than replacing them, so
            // templates added earlier, for example by savePreset, stay in place.
            Globals.getInstance().bestFacesList.addAll(loadedList);
            Globals.getInstance().bestFaces.addAll(loadedFaces);
            notifyResult(result);
        }

        protected void notifyResult(Void result)
        {
            if(callback != null)
            {
                callback.onResult(result);
            }
        }
    }


    private static BestFaceDataCenter.FaceTemplate parsePresetXml(String xmlPresetPath)
    {
        Log.info("BC_LOG", "[_parsePresetXML] enter, preset xml file path:" + xmlPresetPath );

        boolean fromFile;
        InputStream stream;
        if (xmlPresetPath.indexOf("assets://") == 0)
        {
            try
            {
                stream = Globals.getInstance().getResources().getAssets().open(xmlPresetPath.substring("assets://".length()));
                fromFile = false;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
        else
        {
            try
            {
                stream = new BufferedInputStream(new FileInputStream(xmlPresetPath));
                fromFile = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }

        return parsePresetStream(stream, fromFile);
    }

    // Returns null when parsing or closing the stream fails.
    private static BestFaceDataCenter.FaceTemplate parsePresetStream(InputStream stream, boolean fromFile)
    {
        BestFaceDataCenter.FaceTemplate template = null;

        if (stream != null)
        {
            // parsed becomes true only after both parsing and the first close succeed. Any
            // exception, such as a NumberFormatException from a non-numeric savedCounter or
            // intensity, leaves it false, and the template is then discarded.
            boolean parsed = false;
            try
            {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);

                doc.getDocumentElement().normalize();

                template = parsePresetDocument(doc, fromFile);
                stream.close();
                parsed = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The finally block closes the stream on every path, including after parse errors;
                // after a successful run the stream is closed a second time here, and an
                // IOException from that close is only printed.
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            if(!parsed)
            {
                template = null;
            }
        }

        return template;
    }

    /**
     * Reads the guid, savedCounter and thumbnail attributes of the first preset element, the
     * localized texts of the first name element, and every effect element. getElementsByTagName
     * matches these tags anywhere in the document, not only under preset.
     */
    private static BestFaceDataCenter.FaceTemplate parsePresetDocument(Document doc, boolean fromFile)
    {
        BestFaceDataCenter.FaceTemplate template = new BestFaceDataCenter.FaceTemplate();

        NodeList presetNode = doc.getElementsByTagName("preset");
        template.guid = getFirstGuid(presetNode);
        template.index = getSavedCounter(presetNode);
        template.thumbnail = getFirstThumbnail(presetNode);
        if(!fromFile)
        {
            if(EffectUtility.isEastRegion())
            {
                template.thumbnail = "assets://instantBeautify/East/" + template.thumbnail;
            }
            else
            {
                template.thumbnail = "assets://instantBeautify/" + template.thumbnail;
            }
        }
        Log.info("BC_LOG", "[getPresetSetting] thumbnail:" + template.thumbnail );

        NodeList nodeName = doc.getElementsByTagName("name");
        template.names = parseLocalizedNames(nodeName);

        NodeList nodeEffect = doc.getElementsByTagName("effect");
        template.effects = parseEffects(nodeEffect);
        return template;
    }

    /**
     * Returns null when the list is null or empty; otherwise it reads the guid attribute of the
     * first preset element and expects that attribute to be present.
     */
    public static String getFirstGuid(NodeList preset)
    {
        if (preset != null && preset.item(0) != null)
        {
            return preset.item(0).getAttributes().getNamedItem("guid").getNodeValue();
        }
        return null;
    }

    /**
     * Same lookup as getFirstGuid for the element at the given index; an index past the end
     * returns null, because NodeList.item returns null there.
     */
    public static String getGuid(NodeList preset, int index )
    {
        if (preset != null && preset.item(index) != null)
        {
            return preset.item(index).getAttributes().getNamedItem("guid").getNodeValue();
        }
        return null;
    }

    /**
     * Returns -1 when there is no preset element or no savedCounter attribute; otherwise it parses
     * the attribute as a decimal, so savedCounter="7" gives 7. Non-numeric text throws a
     * NumberFormatException, which parsePresetStream catches, and the preset is then dropped.
     */
    private static int getSavedCounter(NodeList preset)
    {
        String valueStr = null;

        if (preset != null && preset.item(0) != null)
        {
            if(preset.item(0).getAttributes().getNamedItem("savedCounter") != null)
            {
                valueStr = preset.item(0).getAttributes().getNamedItem("savedCounter").getNodeValue();
            }
        }

        if(valueStr == null)
        {
            return  -1;
        }
        else
        {
            return Integer.valueOf(valueStr);
        }

    }

    /**
     * Reads the thumbnail attribute of the first preset element, or returns null for a null or
     * empty list; parsePresetDocument prefixes this value for asset presets.
     */
    public static String getFirstThumbnail(NodeList preset)
    {
        if (preset != null && preset.item(0) != null)
        {
            return preset.item(0).getAttributes().getNamedItem("thumbnail").getNodeValue();
        }

        return null;
    }

    /**
     * Same as getFirstThumbnail for the element at the given index; an index past the end returns
     * null.
     */
    public static String getThumbnail(NodeList preset, int index)
    {
        if (preset != null && preset.item(index) != null)
        {
            return preset.item(index).getAttributes().getNamedItem("thumbnail").getNodeValue();
        }
        return null;
    }

    /**
     * Only the first name element is read. Each language field takes the text of the first
     * matching tag beneath it, or "" from getNodeText when the tag is missing. A file written by
     * buildPresetXml emits 11 of these 19 tags, so on reload the other eight fields (ita, plk,
     * ptg, ptb, ind, msl, tha, trk) are "". An empty list returns the LocalizedName as newly
     * constructed.
     */
    public static BestFaceDataCenter.LocalizedName parseLocalizedNames(NodeList nodeName)
    {
        BestFaceDataCenter.LocalizedName parseNames = new BestFaceDataCenter.LocalizedName();

        if (nodeName != null && nodeName.item(0) != null)
        {
            Element eleName = (Element) nodeName.item(0);

            parseNames.nameZhTw = getNodeText(eleName.getElementsByTagName("cht"));
            parseNames.nameZhCn = getNodeText(eleName.getElementsByTagName("chs"));
            parseNames.nameEn = getNodeText(eleName.getElementsByTagName("enu"));
            parseNames.nameJa = getNodeText(eleName.getElementsByTagName("jpn"));
            parseNames.nameKo = getNodeText(eleName.getElementsByTagName("kor"));
            parseNames.nameDe = getNodeText(eleName.getElementsByTagName("deu"));
            parseNames.nameEs = getNodeText(eleName.getElementsByTagName("esp"));
            parseNames.nameFr = getNodeText(eleName.getElementsByTagName("fra"));
            parseNames.nameIt = getNodeText(eleName.getElementsByTagName("ita"));
            parseNames.namePl = getNodeText(eleName.getElementsByTagName("plk"));
            parseNames.namePtPt = getNodeText(eleName.getElementsByTagName("ptg"));
            parseNames.namePtBr = getNodeText(eleName.getElementsByTagName("ptb"));
            parseNames.nameRu = getNodeText(eleName.getElementsByTagName("rus"));
            parseNames.nameNl = getNodeText(eleName.getElementsByTagName("nld"));
            parseNames.nameIn = getNodeText(eleName.getElementsByTagName("ind"));
            parseNames.nameMs = getNodeText(eleName.getElementsByTagName("msl"));
            parseNames.nameTh = getNodeText(eleName.getElementsByTagName("tha"));
            parseNames.nameTr = getNodeText(eleName.getElementsByTagName("trk"));
            parseNames.nameDefault = getNodeText(eleName.getElementsByTagName("def"));
        }

        return parseNames;
    }

    /**
     * Same tag-to-field mapping as the NodeList overload, applied to a single node the caller has
     * already chosen; the node is cast to Element, and null returns a newly constructed
     * LocalizedName.
     */
    public static BestFaceDataCenter.LocalizedName parseLocalizedNames(Node nodeName)
    {
        BestFaceDataCenter.LocalizedName parseNames = new BestFaceDataCenter.LocalizedName();

        if (nodeName != null)
        {
            Element eleName = (Element) nodeName;

            parseNames.nameZhTw = getNodeText(eleName.getElementsByTagName("cht"));
            parseNames.nameZhCn = getNodeText(eleName.getElementsByTagName("chs"));

            parseNames.nameEn = getNodeText(eleName.getElementsByTagName("enu"));
            parseNames.nameJa = getNodeText(eleName.getElementsByTagName("jpn"));
            parseNames.nameKo = getNodeText(eleName.getElementsByTagName("kor"));

            parseNames.nameDe = getNodeText(eleName.getElementsByTagName("deu"));
            parseNames.nameEs = getNodeText(eleName.getElementsByTagName("esp"));
            parseNames.nameFr = getNodeText(eleName.getElementsByTagName("fra"));
            parseNames.nameIt = getNodeText(eleName.getElementsByTagName("ita"));
            parseNames.namePl = getNodeText(eleName.getElementsByTagName("plk"));
            parseNames.namePtPt = getNodeText(eleName.getElementsByTagName("ptg"));
            parseNames.namePtBr = getNodeText(eleName.getElementsByTagName("ptb"));
            parseNames.nameRu = getNodeText(eleName.getElementsByTagName("rus"));
            parseNames.nameNl = getNodeText(eleName.getElementsByTagName("nld"));

            parseNames.nameIn = getNodeText(eleName.getElementsByTagName("ind"));
            parseNames.nameMs = getNodeText(eleName.getElementsByTagName("msl"));
            parseNames.nameTh = getNodeText(eleName.getElementsByTagName("tha"));
            parseNames.nameTr = getNodeText(eleName.getElementsByTagName("trk"));

            parseNames.nameDefault = getNodeText(eleName.getElementsByTagName("def"));
        }

        return parseNames;
    }

    /**
     * Builds one PanelSetting per effect element, in document order. Every child element is
     * optional: a missing effect_type leaves the panel null, a missing intensity leaves the level
     * at -1, a missing enable keeps the SkinToneSetting default, and colors stays null unless both
     * colors and color_intensities are present.
     */
    public static List<BestFaceDataCenter.PanelSetting> parseEffects(NodeList nodeEffect)
    {
        List<BestFaceDataCenter.PanelSetting> effects = new ArrayList<BestFaceDataCenter.PanelSetting>();

        if (nodeEffect != null && nodeEffect.getLength() > 0)
        {
            for (int i = 0; i < nodeEffect.getLength(); i++)
            {
                int level = -1;

                BestFaceDataCenter.PanelSetting.SkinToneSetting skinToneSetting =new BestFaceDataCenter.PanelSetting.SkinToneSetting();

                List<BestFaceDataCenter.ColorEntry> colorSettings = null;

                Element eleEffect = (Element) nodeEffect.item(i);

                NodeList nodeEffectType = eleEffect.getElementsByTagName("effect_type");
                StatusManager.Panel panel = null;
                if (nodeEffectType != null && nodeEffectType.item(0) != null)
                {
                    String effectType = getNodeText(nodeEffectType);
                    panel = panelFromEffectType(effectType);
                    // skin_toner and skin_whitening both map to PANEL_SKIN_TONER, so the mode
                    // recorded here is the only thing that tells them apart; effectTypeFromPanel
                    // reads it back when the preset is saved.
                    if(effectType.equals("skin_whitening"))
                    {
                        skinToneSetting.mode = GeneralBeautifierPanel.SkinToneMode.SKIN_WHITEN;
                    }
                    else if(effectType.equals("skin_toner"))
                    {
                        skinToneSetting.mode = GeneralBeautifierPanel.SkinToneMode.SKIN_TONE;
                    }
                }

                NodeList nodeIntensity = eleEffect.getElementsByTagName("intensity");
                if (nodeIntensity != null && nodeIntensity.item(0) != null)
                {
                    // The intensity text is rounded to the nearest integer by getNodeInt, so
                    // "42.6" is stored as level 43.
                    level = getNodeInt(nodeIntensity);
                }

                NodeList nodeEnable = eleEffect.getElementsByTagName("enable");
                if (nodeEnable != null && nodeEnable.item(0) != null)
                {
                    // Only the exact text "YES" enables the skin tone setting; any other text,
                    // such as "yes" or "1", sets enabled to false.
                    if(getNodeText(nodeEnable).equals("YES"))
                    {
                        skinToneSetting.enabled = true;
                    }
                    else
                    {
                        skinToneSetting.enabled = false;
                    }
                }


                NodeList nodeColors = eleEffect.getElementsByTagName("colors");
                NodeList nodeColorIntensities = eleEffect.getElementsByTagName("color_intensities");

                // Only the first color and the first color_intensity are read, and they are paired
                // into a single ColorEntry; buildPresetXml likewise writes only the first entry,
                // so the list holds at most one item.
                if (nodeColors != null && nodeColors.item(0) != null && nodeColorIntensities != null && nodeColorIntensities.item(0) != null)
                {
                    colorSettings = new ArrayList<BestFaceDataCenter.ColorEntry>();

                    NodeList nodeColor = ((Element) nodeColors.item(0)).getElementsByTagName("color");
                    BestFaceDataCenter.ColorEntry colorEntry = null;
                    if (nodeColor != null && nodeColor.item(0) != null)
                    {
                        // parseColor expects the hex digits without a leading '#', which is the
                        // form buildPresetXml writes from getHexColor.
                        colorEntry = new BestFaceDataCenter.ColorEntry(parseColor(getNodeText(nodeColor)));
                        Log.info("BC_LOG", "[getEffectList] nodeColor:" + getNodeText(nodeColor));
                    }

                    NodeList nodeColorIntensity = ((Element) nodeColorIntensities.item(0)).getElementsByTagName("color_intensity");
                    if (nodeColorIntensity != null && nodeColorIntensity.item(0) != null)
                    {
                        int intensity = getNodeInt(nodeColorIntensity);
                        if(colorEntry != null)
                        {
                            colorEntry.setIntensity(intensity);
                        }
                        colorSettings.add(colorEntry);
                        Log.info("BC_LOG", "[getEffectList] nodeColorIntensity:" + intensity);
                    }
                }

                NodeList nodeTemplate = eleEffect.getElementsByTagName("template");
                if (nodeTemplate != null && nodeTemplate.item(0) != null)
                {
                    // The text of the template element becomes the skin tone setting's name.
                    skinToneSetting.name = getNodeText(nodeTemplate);
                }

                effects.add(new BestFaceDataCenter.PanelSetting(panel, colorSettings, level, skinToneSetting));
              }

        }

        return effects;
    }

    /**
     * Maps XML effect_type strings to panels. Any unknown string yields PANEL_NONE rather than
     * null, and effectType must not be null. Two strings map to PANEL_SKIN_TONER, so the mapping
     * is not one-to-one, and the reverse direction also needs the skin tone mode.
     */
    public static StatusManager.Panel panelFromEffectType(String effectType)
    {
        return effectType.equals("skin_smooth") ? StatusManager.Panel.PANEL_SKIN_SMOOTHER
                : effectType.equals("anti_shine") ? StatusManager.Panel.PANEL_OIL_REMOVAL
                : effectType.equals("blemish_removal") ? StatusManager.Panel.PANEL_PIMPLE
                : effectType.equals("face_contour") ? StatusManager.Panel.PANEL_CONTOUR_FACE
                : effectType.equals("skin_toner") ? StatusManager.Panel.PANEL_SKIN_TONER
                : effectType.equals("skin_whitening") ? StatusManager.Panel.PANEL_SKIN_TONER
                : effectType.equals("nose_enhancement") ? StatusManager.Panel.PANEL_CONTOUR_NOSE
                : effectType.equals("smile") ? StatusManager.Panel.PANEL_SMILE
                : effectType.equals("red_eye") ? StatusManager.Panel.PANEL_RED_EYE
                : effectType.equals("eye_enlarge") ? StatusManager.Panel.PANEL_ENLARGE_EYE
                : effectType.equals("eye_sparkle") ? StatusManager.Panel.PANEL_SPARKLE_EYE
                : effectType.equals("blush") ? StatusManager.Panel.PANEL_COMPLEXION
                : effectType.equals("eye_bag") ? StatusManager.Panel.PANEL_EYE_BAG
                : effectType.equals("face_reshaper") ? StatusManager.Panel.PANEL_FACE_RESHAPE
                : effectType.equals("double_eyelid") ? StatusManager.Panel.PANEL_EYELID
                : StatusManager.Panel.PANEL_NONE;
    }

    /**
     * The reverse of panelFromEffectType. It returns "" for any panel not listed, including
     * PANEL_NONE and null. buildPresetXml then leaves out effect_type, so such an effect reloads
     * with a null panel.
     */
    private static String effectTypeFromPanel(StatusManager.Panel panel, GeneralBeautifierPanel.SkinToneMode mode)
    {
        String effectType = "";

        if (panel == StatusManager.Panel.PANEL_SKIN_SMOOTHER)
        {
            effectType = "skin_smooth";
        }
        else if (panel == StatusManager.Panel.PANEL_OIL_REMOVAL)
        {
            effectType = "anti_shine";
        }
        else if (panel == StatusManager.Panel.PANEL_PIMPLE)
        {
            effectType = "blemish_removal";
        }
        else if (panel == StatusManager.Panel.PANEL_CONTOUR_FACE)
        {
            effectType = "face_contour";
        }
        else if (panel == StatusManager.Panel.PANEL_SKIN_TONER)
        {
            // For the toner panel, only SKIN_TONE mode gives skin_toner; any other mode, or null,
            // is written as skin_whitening.
            if(mode != null && mode == GeneralBeautifierPanel.SkinToneMode.SKIN_TONE)
            {
                effectType = "skin_toner";
            }
            else
            {
                effectType = "skin_whitening";
            }
        }
        else if (panel == StatusManager.Panel.PANEL_CONTOUR_NOSE)
        {
            effectType = "nose_enhancement";
        }
        else if (panel == StatusManager.Panel.PANEL_SMILE)
        {
            effectType = "smile";
        }
        else if (panel == StatusManager.Panel.PANEL_RED_EYE)
        {
            effectType = "red_eye";
        }
        else if (panel == StatusManager.Panel.PANEL_ENLARGE_EYE)
        {
            effectType = "eye_enlarge";
        }
        else if (panel == StatusManager.Panel.PANEL_SPARKLE_EYE)
        {
            effectType = "eye_sparkle";
        }
        else if (panel == StatusManager.Panel.PANEL_COMPLEXION)
        {
            effectType = "blush";
        }
        else if (panel == StatusManager.Panel.PANEL_EYE_BAG)
        {
            effectType = "eye_bag";
        }
        else if (panel == StatusManager.Panel.PANEL_FACE_RESHAPE)
        {
            effectType = "face_reshaper";
        }
        else if (panel == StatusManager.Panel.PANEL_EYELID)
        {
            effectType = "double_eyelid";
        }

        return effectType;
    }

    /**
     * Returns the trimmed value of the first child of the first node, so "<intensity> 50
     * </intensity>" gives "50". It returns "" when the list is null or empty, or when the element
     * has no children.
     */
    private static String getNodeText(NodeList nl)
    {
        if (nl != null && nl.item(0) != null)
        {
            NodeList tl = nl.item(0).getChildNodes();
            if (tl != null && tl.item(0) != null)
            {
                return tl.item(0).getNodeValue().trim();
            }
        }

        return "";
    }

    /**
     * Parses the text as a double and rounds it half up with Math.round, so "49.5" becomes 50 and
     * "-1" stays -1. An empty or non-numeric text throws NumberFormatException, which reaches
     * parsePresetStream's catch and drops the preset.
     */
    private static int getNodeInt(NodeList nl)
    {
        return((int)Math.round(Double.valueOf(Double.parseDouble(getNodeText(nl)))));
    }

    private String[] listPresetFiles(String folderPath)
    {
        String[] prefsNames = null;
        Log.info("BC_LOG", "[getListFiles] enter, folderPath:" + folderPath );

        if (folderPath.indexOf("assets://") == 0)
        {
            AssetManager am = Globals.getInstance().getResources().getAssets();

            try
            {
                prefsNames = am.list("instantBeautify");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            Log.info("BC_LOG", "[getListFiles] asset file Size :" + prefsNames.length);

            int validSize = 0;

            // The first pass only counts matches so that the result array can be sized exactly;
            // the second pass fills it. For example, {"a.xml", "b.jpg", "c.xml"} gives a count of
            // 2, then {"a.xml", "c.xml"}.
            for(int i=0 ; i<prefsNames.length ; i++)
            {
                Log.info("BC_LOG", "[getListFiles] asset FileName :" + prefsNames[i]);

                if (prefsNames[i].endsWith(".xml"))
                {
                    validSize++;
                }
            }

            int[] index = {0};
            String[] validNames = new String[validSize];
            for(int i=0 ; i < prefsNames.length ; i++)
            {
                String prefFileName = prefsNames[i];
                if (prefsNames[i].endsWith(".xml"))
                {
                    Log.info("BC_LOG", "[getListFiles] asset valid FileName :" + prefFileName);
                    validNames[index[0]] = prefFileName;
                    index[0]++;
                }
            }

            prefsNames = validNames;
        }
        else
        {
            File downloadDirectory = new File(folderPath);

            // listFiles returns null for a folder that does not exist or cannot be read, for
            // example before the first save has created the download folder; prefsNames then stays
            // null, and the loader stops.
            File[] prefsFiles = downloadDirectory.listFiles();

            if (prefsFiles != null)
            {
                Log.info("BC_LOG", "[getListFiles] file Size :" + prefsFiles.length );

                int validSize = 0;

                for(int i=0 ; i<prefsFiles.length ; i++)
                {
                    File pref = prefsFiles[i];
                    Log.info("BC_LOG", "[getListFiles] FileName :" + pref.getName() );

                    if (prefsFiles[i].getName().endsWith(".xml"))
                    {
                        validSize++;
                    }
                }

                prefsNames = new String[validSize];

                int index = 0;

                for(int i=0 ; i < prefsFiles.length ; i++)
                {
                    File prefFile = prefsFiles[i];
                    String prefFileName = prefFile.getName();
                    if (prefsFiles[i].getName().endsWith(".xml"))
                    {
                        Log.info("BC_LOG", "[getListFiles] valid FileName :" + prefFileName);
                        prefsNames[index] = prefFileName;
                        index++;
                    }
                }

                Log.info("BC_LOG", "[getListFiles] validFileSize :" + validSize);
            }
        }

        return prefsNames;
    }

    /**
     * Adds a '#' and calls Color.parseColor, so "FF8800" becomes the opaque 0xFFFF8800, and eight
     * digits are read as ARGB. Null or "" returns 0, which is fully transparent. Text that is not
     * valid hex makes parseColor throw IllegalArgumentException.
     */
    public static int parseColor(String hexColor)
    {
        if (hexColor == null || hexColor.equals(""))
        {
            return 0;
        }

        return Color.parseColor("#" + hexColor);
    }

    /**
     * Looks up the image state for the current preview id and returns its best-face effects
     * through an unchecked cast to a PanelSetting list.
     */
    public static List<BestFaceDataCenter.PanelSetting>  getCurrentEffectList()
    {
        Log.info("BC_LOG", "[getCurrentBestFaceEffectList] enter");
        long previewId = StatusManager.getInstance().getPreviewId();
        ImageStateSource source = StatusManager.getInstance().getImageState(previewId);
        return (List<BestFaceDataCenter.PanelSetting>) source.getBestFaceEffects();
    }

    /**
     * presetName doubles as the file base name: the XML is written as presetName.xml beside
     * presetName.jpg, which buildPresetXml records as the thumbnail and generateThumbnail writes.
     * A write failure is only logged.
     */
    public static void savePreset(String presetName, List<BestFaceDataCenter.PanelSetting> effectList, int counter)
    {
        Log.info("BC_LOG", "[bestFacePresetXMLWriter] enter");

        String xmlString = buildPresetXml(presetName, effectList, counter);

        String saveFolderPath = getSaveFolder();

        Log.info("BC_LOG", "[bestFacePresetXMLWriter] xmlString:" + xmlString );
        Log.info("BC_LOG", "[bestFacePresetXMLWriter] saveFolder:" + saveFolderPath );

        File saveFolder = new File(saveFolderPath);
        // mkdirs creates the folder chain on the first save; when the folder already exists, it
        // returns false without error.
        saveFolder.mkdirs();
        PathUtils.createNoMediaFile(saveFolder);
        String fileName = presetName + ".xml";
        File xmlFile = new File(saveFolder, fileName);
        try (Writer writer = new BufferedWriter(new FileWriter(xmlFile)))
        {
            writer.write(xmlString);
            Log.info("BC_LOG", "[bestFacePresetXMLWriter] xml successfully save to :" + xmlFile.getAbsolutePath());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.info("BC_LOG", "[bestFacePresetXMLWriter] unable save to :" + xmlFile.getAbsolutePath());
        }
        // The file just written is parsed back, so the template added to bestFacesList is built
        // the same way as one loaded at startup. If the file cannot be opened or parsed, nothing
        // is added.
        BestFaceDataCenter.FaceTemplate face = parsePresetXml(saveFolderPath + fileName);
        if (face != null)
        {
            Globals.getInstance().bestFacesList.add(face);
        }

    }

    /**
     * Produces beautifier > presets > preset, with thumbnail, guid and savedCounter attributes,
     * one effect element per non-null setting, and then a name element. counter is written as both
     * guid and savedCounter, so counter 3 gives guid="3" savedCounter="3", and on reload the
     * preset is keyed as "3" in bestFacesByName and carries 3 as its index. Any serializer
     * exception is rethrown as a RuntimeException.
     */
    public static String buildPresetXml(String presetName, List<BestFaceDataCenter.PanelSetting> presetList, int counter)
    {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try
        {
            // The absolute thumbnail path is stored here, which is why parsePresetDocument leaves
            // thumbnails of file-loaded presets unchanged.
            String thumbnailPath = getSaveFolder() + presetName + ".jpg";
            xmlSerializer.setOutput(writer);
            xmlSerializer.startTag("", "beautifier");
            {
                xmlSerializer.startTag("", "presets");
                {
                    xmlSerializer.startTag("", "preset");
                    {
                        xmlSerializer.attribute("", "thumbnail", thumbnailPath);
                        xmlSerializer.attribute("", "guid", ""+ counter);
                        xmlSerializer.attribute("", "savedCounter", ""+ counter);
                        for(int i = 0 ; i < presetList.size() ; i++)
                        {
                            BestFaceDataCenter.PanelSetting effect = presetList.get(i);
                            if(effect != null)
                            {
                                xmlSerializer.startTag("", "effect");
                                {
                                    String effectType = effectTypeFromPanel(effect.getPanel(), effect.getSkinToneMode());

                                    // An empty type from effectTypeFromPanel omits the element,
                                    // and parseEffects then leaves the panel null for this effect.
                                    if(effectType != null && !effectType.equals(""))
                                    {
                                    xmlSerializer.startTag("", "effect_type");
                                    xmlSerializer.text(effectType);
                                    xmlSerializer.endTag("", "effect_type");
                                    }

                                    int level = effect.getLevel();
                                    // A level of -1 means no intensity and is not written;
                                    // parseEffects uses the same -1 when the tag is absent, so the
                                    // value survives a round trip.
                                    if(level != -1)
                                    {
                                        xmlSerializer.startTag("", "intensity");
                                        xmlSerializer.text("" + level);
                                        xmlSerializer.endTag("", "intensity");
                                    }

                                    // Only the first color entry is written, as one color with one
                                    // color_intensity, which matches what parseEffects reads back.
                                    if(effect.getColors() != null && effect.getColorCount() > 0)
                                    {
                                        List<BestFaceDataCenter.ColorEntry> colors = effect.getColors();
                                        String hexColor = colors.get(0).getHexColor();
                                        int colorIntensity = colors.get(0).getIntensity();

                                        xmlSerializer.startTag("", "colors");
                                        xmlSerializer.startTag("", "color");
                                        xmlSerializer.text(hexColor);
                                        xmlSerializer.endTag("", "color");
                                        xmlSerializer.endTag("", "colors");

                                        xmlSerializer.startTag("", "color_intensities");
                                        xmlSerializer.startTag("", "color_intensity");
                                        xmlSerializer.text("" + colorIntensity);
                                        xmlSerializer.endTag("", "color_intensity");
                                        xmlSerializer.endTag("", "color_intensities");
                                    }

                                    if (effect.getSkinToneName() != BestFaceDataCenter.PanelSetting.SkinToneSetting.DEFAULT_NAME)
                                    {
                                        xmlSerializer.startTag("", "template");
                                        xmlSerializer.text("" + effect.getSkinToneName());
                                        xmlSerializer.endTag("", "template");
                                    }

                                    // enable is written only when the skin tone is applied; when
                                    // the tag is absent, parseEffects keeps the SkinToneSetting
                                    // default.
                                    if(effect.isSkinToneApplied())
                                    {
                                        xmlSerializer.startTag("", "enable");
                                        xmlSerializer.text("YES");
                                        xmlSerializer.endTag("", "enable");
                                    }

                                }
                                xmlSerializer.endTag("", "effect");
                            }
                        }

                        // The same presetName goes into each of the 11 language tags written here.
                        // hasPreset and deletePreset match on getLocalizedName of these names, so
                        // they find the preset by this name.
                        xmlSerializer.startTag("", "name");
                        {
                            xmlSerializer.startTag("", "def");
                            xmlSerializer.text(presetName);
                            xmlSerializer.endTag("", "def");

                            xmlSerializer.startTag("", "chs");
                            xmlSerializer.text(presetName);
                            xmlSerializer.endTag("", "chs");

                            xmlSerializer.startTag("", "cht");
                            xmlSerializer.text(presetName);
                            xmlSerializer.endTag("", "cht");

                            xmlSerializer.startTag("", "deu");
                            xmlSerializer.text(presetName);
                            xmlSerializer.endTag("", "deu");

                            xmlSerializer.startTag("", "enu");
                            xmlSerializer.text(presetName);
                            xmlSerializer.endTag("", "enu");

                            xmlSerializer.startTag("", "esp");
                            xmlSerializer.text(presetName);
                            xmlSerializer.endTag("", "esp");

                            xmlSerializer.startTag("", "fra");
                            xmlSerializer.text(presetName);
                            xmlSerializer.endTag("", "fra");

                            xmlSerializer.startTag("", "jpn");
                            xmlSerializer.text(presetName);
                            xmlSerializer.endTag("", "jpn");

                            xmlSerializer.startTag("", "kor");
                            xmlSerializer.text(presetName);
                            xmlSerializer.endTag("", "kor");

                            xmlSerializer.startTag("", "nld");
                            xmlSerializer.text(presetName);
                            xmlSerializer.endTag("", "nld");

                            xmlSerializer.startTag("", "rus");
                            xmlSerializer.text(presetName);
                            xmlSerializer.endTag("", "rus");
                        }
                        xmlSerializer.endTag("", "name");
                    }
                    xmlSerializer.endTag("", "preset");
                }
                xmlSerializer.endTag("", "presets");
            }
            xmlSerializer.endTag("", "beautifier");
            // endDocument completes the output, and the StringWriter is read only after that.
            xmlSerializer.endDocument();

        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
        return writer.toString();
    }

    /**
     * Builds the storage root plus download and bestFace, with a trailing separator so that file
     * names can be appended directly. For example, a root of "/r" with "/" as the separator gives
     * "/r/download/bestFace/".
     */
    private static final String getSaveFolder()
    {
        return NetworkManager.getStorageRoot() +
                Globals.fileSeparator + "download" +
                Globals.fileSeparator + "bestFace" +
                Globals.fileSeparator;
    }

    /**
     * Returns true when newName equals the localized name of any template in either the user list
     * or the asset list. It reads both Globals lists directly, so loadPresets must have created
     * them first.
     */
    public static final boolean hasPreset(String newName)
    {
        for (int i = Globals.getInstance().bestFacesList.size() - 1; i >= 0; i--)
        {
            final BestFaceDataCenter.FaceTemplate faceTemp = Globals.getInstance().bestFacesList.get(i);
            final String presetName = BestFaceDataCenter.LocalizedName.getLocalizedName(faceTemp.names);
            if (newName.equals(presetName)) {return true;}
        }

        for (int i = 0; i < Globals.getInstance().bestFaces.size(); i++)
        {
            final BestFaceDataCenter.FaceTemplate faceTemp = Globals.getInstance().bestFaces.get(i);
            final String presetName = BestFaceDataCenter.LocalizedName.getLocalizedName(faceTemp.names);
            if (newName.equals(presetName)) {return true;}
        }
        return false;
    }

    /**
     * Stores the number under a fixed key in its own named preferences file. apply() updates the
     * in-memory value at once and writes to disk asynchronously, so a loadCounter call that
     * follows sees the new value.
     */
    public static void saveCounter(int num)
    {
        NamedPreferences prpBestFaceCounter = new NamedPreferences("BESTFACE_USER_SAVED_PRESET_COUNTER_FILE");
        SharedPreferences.Editor ed = prpBestFaceCounter.edit();
        ed.putInt("BESTFACE_USER_SAVED_PRESET_COUNTER", num);
        ed.apply();
    }

    /**
     * Returns 1 when no counter has been saved yet.
     */
    public static int loadCounter()
    {
        NamedPreferences prpBestFaceCounter = new NamedPreferences("BESTFACE_USER_SAVED_PRESET_COUNTER_FILE");
        return prpBestFaceCounter.getInt("BESTFACE_USER_SAVED_PRESET_COUNTER", 1);
    }

    /**
     * Renders the current preview at scale 1.0 into an ARGB_8888 bitmap, crops it around the
     * selected face, and saves it as the JPEG presetName.jpg in the save folder, the path
     * buildPresetXml records. The image buffer is released right after the copy, and the full-size
     * bitmap is recycled after the crop, so only the cropped bitmap remains. When the preview has
     * no buffer, nothing is written, although the selected face is still looked up first.
     */
    public static void generateThumbnail(final String inputPresetName)
    {
        Log.info("BC_LOG", "[generateBestFaceThumbnail] enter, inputPresetName:" + inputPresetName);

        final long previewId = StatusManager.getInstance().getPreviewId();
        ImageStateSource source = StatusManager.getInstance().getImageState(previewId);
        ImageState imageState = source.getImageState();
        VenusHelper.FaceData face = imageState.getFaces().get(imageState.selectedFaceIndex);

        if(source.getPreviewInfo().getBuffer() != null)
        {
            final ImageBuffer imageBuffer = ViewEngine.getInstance().getImageBuffer(previewId, 1.0, DevelopSetting.getDefault(), null);
            Bitmap cloneBMP = BitmapUtils2.createBitmap((int)imageBuffer.getWidth(), (int)imageBuffer.getHeight(), Bitmap.Config.ARGB_8888);
            imageBuffer.copyToBitmap(cloneBMP);
            imageBuffer.release();

            Bitmap croppedBMP = BitmapUtils2.cropToFace(cloneBMP, face, imageState, false);
            cloneBMP.recycle();

            String saveThumbPath = BestFacePresetManager.getSaveFolder() + inputPresetName + ".jpg";

            BitmapUtils2.saveBitmap(croppedBMP, Bitmap.CompressFormat.JPEG, saveThumbPath, false);
        }
    }

    /**
     * Removes the first template in bestFacesList whose localized name equals title, then deletes
     * title.jpg and title.xml from the save folder; these match the files savePreset writes when
     * title is the preset name. The files are deleted even when no template matched, and templates
     * in bestFaces are not touched.
     */
    public static void deletePreset(String title)
    {
        List<BestFaceDataCenter.FaceTemplate> presetList = Globals.getInstance().bestFacesList;

        for(int i = 0; i < presetList.size(); i++)
        {
            BestFaceDataCenter.FaceTemplate preset = presetList.get(i);
            if(title.equals(BestFaceDataCenter.LocalizedName.getLocalizedName(preset.names)))
            {
                // The loop stops right after the removal, so the index shift that remove causes
                // never affects a later step.
                presetList.remove(preset);
                break;
            }
        }

        String saveFolder = BestFacePresetManager.getSaveFolder();
        String saveThumbPath = saveFolder + title + ".jpg";
        String xmlPath = saveFolder + title + ".xml";

        Log.info("BC_LOG", "[deletePresetByName] saveThumbPath:" + saveThumbPath);
        Log.info("BC_LOG", "[deletePresetByName] xmlPath:" + xmlPath);

        // The results of exists and delete are not reported to the caller, so a file that cannot
        // be deleted leaves no trace here.
        File thumbnail = (new File(saveThumbPath));
        if(thumbnail.exists())
		{
			thumbnail.delete();
		}

		File fileXml = (new File(xmlPath));
        if(fileXml.exists())
		{
            fileXml.delete();
		}
    }
}
