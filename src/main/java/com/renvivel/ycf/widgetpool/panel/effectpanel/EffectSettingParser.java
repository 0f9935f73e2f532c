/*
 * Turns an effect description stored as XML into a ParsedEffect holding its id, localized names,
 * version, mode and smart-focus flags, beauty flag and a DevelopSetting of GPU filter parameters.
 * A call to parse or parseWithBasePath opens the stream through AssetUtils, parseStream builds a
 * DOM with external entities turned off, and parseDocument reads each top-level section in turn
 * through small helper methods. The version is read before the body, because parseDevelopSetting
 * uses it to choose between the 5.0 and 6.0 tag sets. An exception thrown while parsing the stream
 * is caught in parseStream, so callers get null instead of a partly filled result. The one shared
 * instance keeps basePath between calls, and parseBitmap uses it to resolve relative image paths.
 */
package com.renvivel.ycf.widgetpool.panel.effectpanel;

import android.content.Context;
import android.graphics.Bitmap;

import com.torletro.clgpuimage.CLBlendModesFilter;
import com.torletro.clgpuimage.CLBokehEffectFilter;
import com.torletro.clgpuimage.IBeautyFilter2;
import com.google.common.base.Joiner;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.kernelctrl.ActivityPhotoZoom;
import com.renvivel.ycf.kernelctrl.dataeditcenter.CmdSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.DevelopSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.BeautyParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.BitmapParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.BlendParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.BokehParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.BrightnessSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.ClaritySetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.ContrastSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.CopyableParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.CurveValuesParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.ExposureParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.HighlightShadowSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.HsvExSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.LevelValuesParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.PreviewBitmapParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.RgbGainParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.SaturationParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.SepiaSetting;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.ShadowHighlightParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.ToneParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.VignetteParam;
import com.renvivel.ycf.kernelctrl.dataeditcenter.params.WhiteBalanceParam;
import com.renvivel.ycf.kernelctrl.glviewengine.GPUImageFilterBuilder;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Process-wide singleton reached through getInstance. Its only mutable state is basePath, so two
 * callers parsing at once with different base paths would see each other's value.
 */
public class EffectSettingParser {
    /**
     * Application context, taken once from Globals when the singleton is built.
     */
    public Context appContext;
    /**
     * Directory that relative bitmap paths in the effect body are joined to. It is written only by
     * parseWithBasePath and read only by parseBitmap.
     */
    private String basePath;

    /**
     * Holder idiom: the JVM initializes this class, and so builds the parser, on the first
     * getInstance call. Class initialization guarantees that exactly one instance is built.
     */
    private static class SingletonHolder {
        private static final EffectSettingParser instance = new EffectSettingParser();
    }

    /**
     * Returns the same parser on every call, so basePath set by one caller stays visible to the
     * next one.
     */
    public static EffectSettingParser getInstance()
    {
        return SingletonHolder.instance;
    }

    /**
     * Private, so getInstance and its holder are the only way to get a parser.
     */
    private EffectSettingParser() {
        appContext = Globals.getInstance().getApplicationContext();
    }

    /**
     * Parses the effect file at the given path with whatever basePath is already set, and returns
     * null when the file cannot be opened or read.
     */
    public ParsedEffect parse(String path)
    {
        return _parseEffectXml(path);
    }

    // The base path resolves relative bitmap paths found in the effect file
    public ParsedEffect parseWithBasePath(String infoXmlPath, String newBasePath)
    {
        // basePath stays set on the singleton after this call, so later parse calls resolve
        // bitmaps against it too.
        basePath = newBasePath;
        return _parseEffectXml(infoXmlPath);
    }

    /**
     * Shared entry for both public methods. An IOException from opening the stream is logged and
     * turns into a null result, and a null from parseStream is logged together with the path so
     * the failing file can be found.
     */
    private ParsedEffect _parseEffectXml(String path) {
        ParsedEffect parsedEffect = null;

        try {
            // AssetUtils decides how the path is opened. parseStream returns null on a null stream
            // and closes the stream itself.
            parsedEffect = parseStream(AssetUtils.openStream(path));
            if (parsedEffect == null)
            {
                Log.e("BC_LOG", "_parseEffectXml: path=" + path);
            }
        } catch (IOException ex) {
            Log.e("BC_LOG", ex.toString());
        }

        return parsedEffect;
    }

    /**
     * Builds a DOM from the stream and hands it to parseDocument. Every Exception from the XML
     * parser or from the value readers, such as NumberFormatException, IllegalArgumentException
     * from an enum valueOf or a ClassCastException, is logged, and the result becomes null. A null
     * stream skips everything and also gives null.
     */
    private ParsedEffect parseStream(InputStream is) {
        ParsedEffect parsedEffect = null;
        if (is != null) {
            try {
                // A new factory is made on each call, so the feature settings below apply only to
                // this parse.
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                try {
                    // Keep external entities out of the parsed document
                    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ex) {
                    // The parser does not support these features
                }
                // Create XML Document Builder
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                // XML document
                Document doc = dBuilder.parse(is);
                // Normalize XML Document
                doc.getDocumentElement().normalize();
                // The rest of the reading happens inside parseDocument, so a bad value anywhere in
                // the file discards the whole effect instead of returning it half filled.
                parsedEffect = parseDocument(doc);
                is.close();
            } catch (Exception ex) {
                // Joiner with useForNull writes "null" in place of a null entry, and the log line
                // is "getParsedSetting" followed by the exception text.
                Log.e("BC_LOG",
                        Joiner.on("").useForNull("null").join(
                                Arrays.asList(new Serializable[]{
                                        "getParsedSetting", ex
                                })));
                // Drops any partial result, so a failed parse always reports null.
                parsedEffect = null;
            } finally {
                try {
                    // Runs on success and on failure, so the stream is closed on both paths. A
                    // failure while closing is only printed.
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return parsedEffect;
    }

    /**
     * Fills one ParsedEffect from the document's top-level tags. Each tag lookup searches the
     * whole document and uses only the first match.
     */
    private ParsedEffect parseDocument(Document doc) {
        ParsedEffect parsedEffect = new ParsedEffect();
        parsedEffect.guid = parseGuid(doc.getElementsByTagName("guid"));
        parsedEffect.names = parseLocalizedName(doc.getElementsByTagName("name"));
        // parseVersion returns a Float that is unboxed into the float field. A missing or empty
        // version tag makes Float.parseFloat("") throw, which parseStream turns into a null
        // effect.
        parsedEffect.version = parseVersion(doc.getElementsByTagName("version"));
        parsedEffect.smartFocus = parseSmartFocusFlags(doc.getElementsByTagName("smart_focus_mode"));
        parsedEffect.modes = parseModeFlags(doc.getElementsByTagName("mode"));
        parsedEffect.beautyFilter = parseBooleanFlag(doc.getElementsByTagName("beauty_filter"));
        // Needs the version already parsed on the line above, since the body layout depends on it.
        parsedEffect.setting = parseDevelopSetting(doc.getElementsByTagName("body"), parsedEffect.version);
        // Copies version and beauty flag into the DevelopSetting so that code holding only the
        // setting can read them.
        parsedEffect.setting.setVersion(parsedEffect.version);
        parsedEffect.setting.setBeautyFilter(parsedEffect.beautyFilter);

        return parsedEffect;
    }

    /**
     * A value of "true" in any letter case gives true. Any other text, and a missing tag (which
     * getText reads as ""), gives false.
     */
    private boolean parseBooleanFlag(NodeList node) {
        return parseBoolValue(node);
    }

    /**
     * Starts from the ModeFlags defaults, live and capture off and edit on, and overrides only the
     * flags whose child tag is present. For example, <mode><live>true</live></mode> leaves capture
     * false and edit true.
     */
    private ModeFlags parseModeFlags(NodeList node) {
        ModeFlags modes = new ModeFlags();

        if (node != null && node.item(0) != null) {
            Element modeElement = (Element) node.item(0);

            // getElementsByTagName searches all descendants of the mode element, so a nested
            // "live" tag also counts.
            NodeList nodeList = modeElement.getElementsByTagName("live");
            if ((nodeList != null) && (nodeList.item(0) != null)) {
                modes.liveMode = parseBoolValue(nodeList);
            }

            nodeList = modeElement.getElementsByTagName("capture");
            if ((nodeList != null) && (nodeList.item(0) != null)) {
                modes.captureMode = parseBoolValue(nodeList);
            }

            nodeList = modeElement.getElementsByTagName("edit");
            if ((nodeList != null) && (nodeList.item(0) != null)) {
                modes.editMode = parseBoolValue(nodeList);
            }
        }

        return modes;
    }

    /**
     * Reads up to three numbers from the smart_focus_mode text and switches the all, foreground
     * and background flags on or off in that order. Positions that are not given keep their
     * default of true, so "(0)" turns only all off.
     */
    private SmartFocusFlags parseSmartFocusFlags(NodeList node) {
        SmartFocusFlags flags = new SmartFocusFlags();

        if (node != null && node.item(0) != null) {
            int[] array = null;
            // parseIntArray throws on an empty tag or a non-numeric part, and the exception passes
            // up to parseStream.
            array = parseIntArray(node);
            if (array != null) {
                for (int i = 0; i < array.length; i++) {
                    boolean onOff = false;

                    // Any value rounding to 1 or more switches a mode on. With "(1, 0, 1)", all
                    // and background are on and foreground is off.
                    if (array[i] > 0) {
                        onOff = true;
                    }

                    // The array index picks the flag: 0 is all, 1 is foreground, 2 is background.
                    if (i == 0) {
                        flags.all = onOff;
                    }
                    else if (i == 1) {
                        flags.foreground = onOff;
                    }
                    else if (i == 2) {
                        flags.background = onOff;
                        // Stops after the third value, so extra numbers in the list have no
                        // effect.
                        break;
                    }
                }
            }
        }

        return flags;
    }

    /**
     * Delegates to parseFloatValue, so "6", "6.0" and " 6.00 " all give 6.0f, and an empty tag
     * throws.
     */
    private Float parseVersion(NodeList node) {
        return parseFloatValue(node);
    }

    /**
     * The character class removes braces, whitespace and '+' characters, so "{ 12AB-34 }" becomes
     * "12AB-34". A missing guid tag gives "" instead of null.
     */
    private String parseGuid(NodeList node) {
        return getText(node).replaceAll("[{}\\s+]", "");
    }

    /**
     * Reads one child tag per language code from the first name element. A language tag that is
     * missing gives "", while a missing name element leaves every field null, because the object
     * is then returned untouched.
     */
    private LocalizedName parseLocalizedName(NodeList node) {
        LocalizedName localizedName = new LocalizedName();

        if (node != null && node.item(0) != null) {
            Element localeElement = (Element) node.item(0);
            localizedName.cht = getText(localeElement.getElementsByTagName("cht"));
            localizedName.chs = getText(localeElement.getElementsByTagName("chs"));
            localizedName.enu = getText(localeElement.getElementsByTagName("enu"));
            localizedName.jpn = getText(localeElement.getElementsByTagName("jpn"));
            localizedName.kor = getText(localeElement.getElementsByTagName("kor"));
            localizedName.deu = getText(localeElement.getElementsByTagName("deu"));
            localizedName.esp = getText(localeElement.getElementsByTagName("esp"));
            localizedName.fra = getText(localeElement.getElementsByTagName("fra"));
            localizedName.ita = getText(localeElement.getElementsByTagName("ita"));
            localizedName.plk = getText(localeElement.getElementsByTagName("plk"));
            localizedName.ptg = getText(localeElement.getElementsByTagName("ptg"));
            localizedName.ptb = getText(localeElement.getElementsByTagName("ptb"));
            localizedName.rus = getText(localeElement.getElementsByTagName("rus"));
            localizedName.nld = getText(localeElement.getElementsByTagName("nld"));
            localizedName.trk = getText(localeElement.getElementsByTagName("trk"));
            localizedName.tha = getText(localeElement.getElementsByTagName("tha"));
            localizedName.ind = getText(localeElement.getElementsByTagName("ind"));
            localizedName.msl = getText(localeElement.getElementsByTagName("msl"));
            localizedName.def = getText(localeElement.getElementsByTagName("def"));
        }

        return localizedName;
    }

    private DevelopSetting parseDevelopSetting(NodeList bodyNode, float version) {
        DevelopSetting devSetting = new DevelopSetting();

        if (bodyNode != null && bodyNode.item(0) != null) {
            Element element = (Element) bodyNode.item(0);

            // Exact float comparison. "5", "5.0" and "5.00" all parse to 5.0f and match, while a
            // value such as 5.1 matches neither branch.
            if (version == 5.0f) {
                NodeList developNode = element.getElementsByTagName("gpu_curve");
                LevelValuesParam param = parseToneCurveRgb(developNode);
                // The helper returns null when its tag is missing, and that null is still passed
                // to put under the key. The same holds for every put in both branches.
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.ToneCurveRGB, param);

                developNode = element.getElementsByTagName("gpu_vignette");
                VignetteParam vignParam = parseGpuVignette(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Vignette, vignParam);

                developNode = element.getElementsByTagName("gpu_saturation");
                SaturationParam satuParam = parseGpuSaturation(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Saturation, satuParam);

                developNode = element.getElementsByTagName("gpu_wb_matrix");
                CurveValuesParam wbmatrixParam = parseWhiteBalanceMatrix(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.WhiteBalanceMatrix, wbmatrixParam);

                developNode = element.getElementsByTagName("gpu_hsl");
                BitmapParam hslParam = parseHsl(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.HSL, hslParam);

                developNode = element.getElementsByTagName("gpu_vibrancy");
                PreviewBitmapParam vibranceParam = parseVibrance(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Vibrance, vibranceParam);

                developNode = element.getElementsByTagName("gpu_clarity_ex");
                ClaritySetting clrtySetting = parseClarityEx(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Clarity, clrtySetting);
            } else if (version == 6.0f) {
                NodeList developNode = element.getElementsByTagName("GPUImageWhiteBalanceFilter");
                WhiteBalanceParam wbParam = parseWhiteBalance(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.WhiteBalance, wbParam);

                developNode = element.getElementsByTagName("GPUImageExposureFilter");
                ExposureParam exposureParam = parseExposure(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Exposure, exposureParam);

                developNode = element.getElementsByTagName("GPUImageHighlightShadowFilter");
                HighlightShadowSetting hsSetting = parseHighlightShadow(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.HighlightShadow, hsSetting);

                developNode = element.getElementsByTagName("GPUImageBrightnessFilter");
                BrightnessSetting brghtnessSetting = parseBrightness(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Brightness, brghtnessSetting);

                developNode = element.getElementsByTagName("GPUImageContrastFilter");
                ContrastSetting contrastSetting = parseContrast(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Contrast, contrastSetting);

                developNode = element.getElementsByTagName("GPUImageClarityFilter");
                ClaritySetting clarityParam = parseClarity(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Clarity, clarityParam);

                developNode = element.getElementsByTagName("GPUImageSaturationFilter");
                SaturationParam saturationParam = parseSaturation(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Saturation, saturationParam);

                developNode = element.getElementsByTagName("GPUImageSplitToneFilter");
                ShadowHighlightParam splitToneParam = parseSplitTone(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.SplitTone, splitToneParam);

                developNode = element.getElementsByTagName("GPUImageSepiaFilter");
                SepiaSetting sepiaParam = parseSepia(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Sepia, sepiaParam);

                developNode = element.getElementsByTagName("GPUImageMonochromeFilter");
                ToneParam monoParam = parseMonochrome(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Monochrome, monoParam);

                developNode = element.getElementsByTagName("GPUImageRGBFilter");
                RgbGainParam rgbGainParam = parseRgb(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.RGB, rgbGainParam);

                developNode = element.getElementsByTagName("GPUImageVignetteFilter");
                VignetteParam newVignParam = parseVignette(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Vignette, newVignParam);

                developNode = element.getElementsByTagName("GPUImageHSVExFilter");
                HsvExSetting hsvExSetting = parseHsvEx(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.HSVEx, hsvExSetting);

                developNode = element.getElementsByTagName("GPUImageToneCurveRGBFilter");
                LevelValuesParam tonecurveParam = parseToneCurve(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.ToneCurveRGB, tonecurveParam);

                // These colour filters are read from the element's own text as a smoothing type.
                // The param type passed in lets parseSmoothFilterWithType look up an effect mode
                // for that filter.
                developNode = element.getElementsByTagName("CLCandyColorFilter");
                CopyableParam smoothParam = parseSmoothFilterWithType(developNode, DevelopSetting.GPUImageFilterParamType.CLCandyColor);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.CLCandyColor, smoothParam);

                developNode = element.getElementsByTagName("CLAestheticColorFilter");
                smoothParam = parseSmoothFilterWithType(developNode, DevelopSetting.GPUImageFilterParamType.CLAestheticColor);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.CLAestheticColor, smoothParam);

                developNode = element.getElementsByTagName("CLGentleColorFilter");
                smoothParam = parseSmoothFilterWithType(developNode, DevelopSetting.GPUImageFilterParamType.CLGentleColor);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.CLGentleColor, smoothParam);

                developNode = element.getElementsByTagName("CLForestColorFilter");
                smoothParam = parseSmoothFilterWithType(developNode, DevelopSetting.GPUImageFilterParamType.CLForestColor);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.CLForestColor, smoothParam);

                developNode = element.getElementsByTagName("CLCoolColorFilter");
                smoothParam = parseSmoothFilterWithType(developNode, DevelopSetting.GPUImageFilterParamType.CLCoolColor);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.CLCoolColor, smoothParam);

                developNode = element.getElementsByTagName("CLVintageColorFilter");
                smoothParam = parseSmoothFilterWithType(developNode, DevelopSetting.GPUImageFilterParamType.CLVintageColor);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.CLVintageColor, smoothParam);

                developNode = element.getElementsByTagName("CLRedColorFilter");
                smoothParam = parseSmoothFilterWithType(developNode, DevelopSetting.GPUImageFilterParamType.CLRedColor);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.CLRedColor, smoothParam);

                // The plain smooth filter is read without a param type, so no effect mode is
                // looked up and the three-argument BeautyParam constructor is used.
                developNode = element.getElementsByTagName("CLSmoothFilter");
                smoothParam = parseSmoothFilter(developNode);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.CLSmooth, smoothParam);

                developNode = element.getElementsByTagName("CLFreshColorFilter");
                smoothParam = parseSmoothFilterWithType(developNode, DevelopSetting.GPUImageFilterParamType.CLFreshColor);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.CLFreshColor, smoothParam);

                developNode = element.getElementsByTagName("CLSoftlightColorFilter");
                smoothParam = parseSmoothFilterWithType(developNode, DevelopSetting.GPUImageFilterParamType.CLSoftlightColor);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.CLSoftlightColor, smoothParam);

                developNode = element.getElementsByTagName("CLWarmColorFilter");
                smoothParam = parseSmoothFilterWithType(developNode, DevelopSetting.GPUImageFilterParamType.CLWarmColor);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.CLWarmColor, smoothParam);

                developNode = element.getElementsByTagName("CLElegantColorFilter");
                smoothParam = parseSmoothFilterWithType(developNode, DevelopSetting.GPUImageFilterParamType.CLElegantColor);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.CLElegantColor, smoothParam);

                developNode = element.getElementsByTagName("CLRetroColorFilter");
                smoothParam = parseSmoothFilterWithType(developNode, DevelopSetting.GPUImageFilterParamType.CLRetroColor);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.CLRetroColor, smoothParam);

                developNode = element.getElementsByTagName("CLLightColorFilter");
                smoothParam = parseSmoothFilterWithType(developNode, DevelopSetting.GPUImageFilterParamType.CLLightColor);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.CLLightColor, smoothParam);

                developNode = element.getElementsByTagName("CLBlackWhiteColorFilter");
                smoothParam = parseSmoothFilterWithType(developNode, DevelopSetting.GPUImageFilterParamType.CLBlackWhiteColor);
                devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.CLBlackWhiteColor, smoothParam);

                // Unlike the other CL filters, this one takes both FilterType and EffectMode from
                // child tags instead of from the element text and a lookup table.
                developNode = element.getElementsByTagName("CLAphroditeColorFilter");
                if (developNode != null && developNode.item(0) != null) {
                    Element fltrTypeNode = (Element)developNode.item(0);
                    IBeautyFilter2.FilterType type = null;
                    IBeautyFilter2.EffectMode mode = null;
                    NodeList developNode_ = fltrTypeNode.getElementsByTagName("FilterType");
                    if (developNode_ != null && developNode_.item(0) != null) {
                        String text = getText(developNode_);
                        // Only these three names are known, compared without regard to case. Any
                        // other text leaves type null, and then no parameter is stored for this
                        // filter.
                        if (text.equalsIgnoreCase("LIVE_SMOOTH")) {
                            type = IBeautyFilter2.FilterType.LIVE_SMOOTH;
                        } else if (text.equalsIgnoreCase("ENABLE_SMOOTH")) {
                            type = IBeautyFilter2.FilterType.ENABLE_SMOOTH;
                        } else if (text.equalsIgnoreCase("DISABLE_SMOOTH")) {
                            type = IBeautyFilter2.FilterType.DISABLE_SMOOTH;
                        }
                    }

                    developNode_ = fltrTypeNode.getElementsByTagName("EffectMode");
                    if (developNode_ != null && developNode_.item(0) != null) {
                        // Enum valueOf needs the exact constant name with matching case. Unknown
                        // text throws IllegalArgumentException, and parseStream then returns null
                        // for the whole effect.
                        mode = IBeautyFilter2.EffectMode.valueOf(getText(developNode_));
                    }

                    // The parameter is stored only when both values were found, so a half-filled
                    // element leaves this key out of the map instead of storing null.
                    if (type != null && mode != null) {
                        BeautyParam beautyParam = new BeautyParam(null, false, type, mode);
                        devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.CLAphroditeColorFilter, beautyParam);
                    }
                }

                // Light leak and bokeh are read after every other filter and only for version 6.0.
                // Each puts its parameter only when its element exists.
                parseLightLeak(element, devSetting);
                parseBokeh(element, devSetting);
            }
        }

        // Runs for every version, including when body is missing, so these two entries are present
        // in every returned setting.
        devSetting.put("global", new CmdSetting());
        devSetting.put("local", new CmdSetting());

        return devSetting;
    }

    /**
     * Builds an Overlays blend parameter from the first GPUImageLightLeakFilter element, when
     * there is one. The strength read from a child tag is scaled by 100 to a percentage.
     */
    private static void parseLightLeak(Element root, DevelopSetting devSetting) {
        NodeList nodeList = root.getElementsByTagName("GPUImageLightLeakFilter");
        if (nodeList.getLength() > 0) {
            Element element = (Element) nodeList.item(0);
            // getFloatAttribute falls back to 1.0 when the tag is missing or not a number. A
            // strength of 0.35 gives an intensity of 35, and the fallback gives 100.
            float intensity = 100f * getFloatAttribute(element, "blendStrength", 1.0f);
            String blendingType = getChildElementText(element, "blendingType");

            // The blending type is upper-cased with Locale.US and must then match a BlendMode
            // constant. A missing tag gives "", so valueOf throws and parseStream returns null for
            // the effect.
            BlendParam overlaysParam = new BlendParam(intensity, CLBlendModesFilter.BlendMode.valueOf(blendingType.toUpperCase(Locale.US)));
            devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Overlays, overlaysParam);
        }
    }

    /**
     * Same pattern as parseLightLeak: the first CLBokehEffectFilter element gives a strength
     * scaled by 100, with 1.0 as the fallback, and a shape that must match a BokehMode constant
     * after upper-casing.
     */
    private static void parseBokeh(Element root, DevelopSetting devSetting) {
        NodeList nodeList = root.getElementsByTagName("CLBokehEffectFilter");
        if (nodeList.getLength() > 0) {
            Element element = (Element) nodeList.item(0);
            // A strength of 0.8 gives 80, and a missing or non-numeric strength gives 100.
            final float intensity = 100 * getFloatAttribute(element, "bokehStrength", 1.0f);
            final String bokehShape = getChildElementText(element, "bokehShape");

            BokehParam bokehParam = new BokehParam(intensity, CLBokehEffectFilter.BokehMode.valueOf(bokehShape.toUpperCase(Locale.US)));
            devSetting.mGPUImageFilterParams.put(DevelopSetting.GPUImageFilterParamType.Bokeh, bokehParam);
        }
    }

    /**
     * Uses a null param type, so no effect mode is looked up.
     */
    private CopyableParam parseSmoothFilter(NodeList node)
    {
        return parseSmoothFilterWithType(node, null);
    }

    /**
     * Turns the text of the first matching element into a BeautyParam. Returns null only when the
     * element is missing. Text other than the three known names still gives a BeautyParam whose
     * filter type is null.
     */
    private CopyableParam parseSmoothFilterWithType(NodeList node, DevelopSetting.GPUImageFilterParamType type)
    {
        CopyableParam smoothParam = null;
        IBeautyFilter2.FilterType fltrType = null;
        if (node != null && node.item(0) != null)
        {
            // getText reads the first child node of the element itself, so the smoothing name is
            // the element's direct text, for example
            // <CLWarmColorFilter>ENABLE_SMOOTH</CLWarmColorFilter>.
            String text = getText(node);
            if (text.equalsIgnoreCase("LIVE_SMOOTH")) {
                fltrType = IBeautyFilter2.FilterType.LIVE_SMOOTH;
            } else if (text.equalsIgnoreCase("ENABLE_SMOOTH")) {
                fltrType = IBeautyFilter2.FilterType.ENABLE_SMOOTH;
            } else if (text.equalsIgnoreCase("DISABLE_SMOOTH")) {
                fltrType = IBeautyFilter2.FilterType.DISABLE_SMOOTH;
            }

            IBeautyFilter2.EffectMode mode = null;
            if (type != null) {
                // The effect mode comes from GPUImageFilterBuilder's table keyed by param type,
                // not from the XML.
                mode = GPUImageFilterBuilder.effectModeMap.get(type);
            }

            // With no mode found, either because the type is null or because the table has no
            // entry for it, the constructor without a mode is used.
            if (mode == null) {
                smoothParam = new BeautyParam(null, false, fltrType);
            } else {
                smoothParam = new BeautyParam(null, false, fltrType, mode);
            }
        }

        return smoothParam;
    }

    /**
     * Same pattern as the other single-filter helpers: the parameter object is created once the
     * element exists, and each setter runs only when its child tag is present. A child that is
     * absent leaves whatever the parameter class starts with.
     */
    private WhiteBalanceParam parseWhiteBalance(NodeList node) {
        WhiteBalanceParam param = null;

        if (node != null && node.item(0) != null) {
            param = new WhiteBalanceParam();
            Element element = (Element) node.item(0);
            NodeList item = element.getElementsByTagName("temperature");
            if (item != null && item.item(0) != null) {
                // parseFloatValue throws on an empty child, so a tag such as <temperature/> ends
                // the whole parse with null.
                float temperature = parseFloatValue(item);
                param.setTemperature(temperature);
            }

            item = element.getElementsByTagName("tint");
            if (item != null && item.item(0) != null) {
                float tint = parseFloatValue(item);
                param.setTint(tint);
            }
        }

        return param;
    }

    /**
     * Reads a single "intensity" child. An empty GPUImageExposureFilter element still gives a
     * parameter with its default intensity.
     */
    private ExposureParam parseExposure(NodeList node) {
        ExposureParam param = null;
        if (node != null && node.item(0) != null) {
            param = new ExposureParam();
            Element element = (Element) node.item(0);
            NodeList item = element.getElementsByTagName("intensity");
            if (item != null && item.item(0) != null) {
                float exposure = parseFloatValue(item);
                param.setIntensity(exposure);
            }
        }

        return param;
    }

    /**
     * Reads optional "highlight" and "shadow" children into the parameter. Either one may be left
     * out independently of the other.
     */
    private HighlightShadowSetting parseHighlightShadow(NodeList node) {
        HighlightShadowSetting param = null;

        if (node != null && node.item(0) != null) {
            param = new HighlightShadowSetting();
            Element element = (Element) node.item(0);
            NodeList item = element.getElementsByTagName("highlight");
            if (item != null && item.item(0) != null) {
                float highlight = parseFloatValue(item);
                param.setHighlight(highlight);
            }

            item = element.getElementsByTagName("shadow");
            if (item != null && item.item(0) != null) {
                float shadow = parseFloatValue(item);
                param.setShadow(shadow);
            }
        }

        return param;
    }

    /**
     * Same single "intensity" pattern as parseExposure, used for brightness.
     */
    private BrightnessSetting parseBrightness(NodeList node) {
        BrightnessSetting param = null;

        if (node != null && node.item(0) != null) {
            param = new BrightnessSetting();
            Element element = (Element) node.item(0);
            NodeList item = element.getElementsByTagName("intensity");
            if (item != null && item.item(0) != null) {
                float brightness = parseFloatValue(item);
                param.setIntensity(brightness);
            }
        }

        return param;
    }

    /**
     * Same single "intensity" pattern, used for contrast.
     */
    private ContrastSetting parseContrast(NodeList node) {
        ContrastSetting param = null;

        if (node != null && node.item(0) != null) {
            param = new ContrastSetting();
            Element element = (Element) node.item(0);
            NodeList item = element.getElementsByTagName("intensity");
            if (item != null && item.item(0) != null) {
                float contrast = parseFloatValue(item);
                param.setIntensity(contrast);
            }
        }

        return param;
    }

    /**
     * Version 6.0 clarity reads an "intensity" child. The version 5.0 path uses parseClarityEx
     * instead, which reads the element's own text.
     */
    private ClaritySetting parseClarity(NodeList node) {
        ClaritySetting param = null;

        if (node != null && node.item(0) != null) {
            param = new ClaritySetting();
            Element element = (Element) node.item(0);
            NodeList item = element.getElementsByTagName("intensity");
            if (item != null && item.item(0) != null) {
                float clarity = parseFloatValue(item);
                param.setIntensity(clarity);
            }
        }

        return param;
    }

    /**
     * Version 6.0 saturation reads an "intensity" child. For version 5.0, parseGpuSaturation reads
     * the element text directly.
     */
    private SaturationParam parseSaturation(NodeList node) {
        SaturationParam param = null;

        if (node != null && node.item(0) != null) {
            param = new SaturationParam();
            Element element = (Element) node.item(0);
            NodeList item = element.getElementsByTagName("intensity");
            if (item != null && item.item(0) != null) {
                float saturation = parseFloatValue(item);
                param.setIntensity(saturation);
            }
        }

        return param;
    }

    /**
     * Reads a balance plus highlight and shadow red, green and blue values. The tags are spelled
     * "hilight_*" in the file, and each of the seven is optional.
     */
    private ShadowHighlightParam parseSplitTone(NodeList node) {
        ShadowHighlightParam param = null;

        if (node != null && node.item(0) != null) {
            param = new ShadowHighlightParam();
            Element element = (Element) node.item(0);
            NodeList item = element.getElementsByTagName("balance");
            if (item != null && item.item(0) != null) {
                float balance = parseFloatValue(item);
                param.setBalance(balance);
            }

            item = element.getElementsByTagName("hilight_red");
            if (item != null && item.item(0) != null) {
                float hilightRed = parseFloatValue(item);
                param.setHighlightRed(hilightRed);
            }

            item = element.getElementsByTagName("hilight_green");
            if (item != null && item.item(0) != null) {
                float hilightGreen = parseFloatValue(item);
                param.setHighlightGreen(hilightGreen);
            }

            item = element.getElementsByTagName("hilight_blue");
            if (item != null && item.item(0) != null) {
                float hilightblue = parseFloatValue(item);
                param.setHighlightBlue(hilightblue);
            }

            item = element.getElementsByTagName("shadow_red");
            if (item != null && item.item(0) != null) {
                float shadow = parseFloatValue(item);
                param.setShadowRed(shadow);
            }

            item = element.getElementsByTagName("shadow_green");
            if (item != null && item.item(0) != null) {
                float shadowgreen = parseFloatValue(item);
                param.setShadowGreen(shadowgreen);
            }

            item = element.getElementsByTagName("shadow_blue");
            if (item != null && item.item(0) != null) {
                float shadowblue = parseFloatValue(item);
                param.setShadowBlue(shadowblue);
            }
        }

        return param;
    }

    /**
     * Single "intensity" child for sepia strength.
     */
    private SepiaSetting parseSepia(NodeList node) {
        SepiaSetting param = null;

        if (node != null && node.item(0) != null) {
            param = new SepiaSetting();
            Element element = (Element) node.item(0);
            NodeList item = element.getElementsByTagName("intensity");
            if (item != null && item.item(0) != null) {
                float brightness = parseFloatValue(item);
                param.setIntensity(brightness);
            }
        }

        return param;
    }

    /**
     * Tag values go to these setters: intensity to setExposure, red to setContrast, green to
     * setSaturation and blue to setSharpness, each only when its tag exists.
     */
    private ToneParam parseMonochrome(NodeList node) {
        ToneParam param = null;

        if (node != null && node.item(0) != null) {
            param = new ToneParam();
            Element element = (Element) node.item(0);
            NodeList item = element.getElementsByTagName("intensity");
            if (item != null && item.item(0) != null) {
                float brightness = parseFloatValue(item);
                param.setExposure(brightness);
            }

            item = element.getElementsByTagName("red");
            if (item != null && item.item(0) != null) {
                float contrast = parseFloatValue(item);
                param.setContrast(contrast);
            }

            item = element.getElementsByTagName("green");
            if (item != null && item.item(0) != null) {
                float saturation = parseFloatValue(item);
                param.setSaturation(saturation);
            }

            item = element.getElementsByTagName("blue");
            if (item != null && item.item(0) != null) {
                float sharpness = parseFloatValue(item);
                param.setSharpness(sharpness);
            }
        }

        return param;
    }

    /**
     * Reads red, green and blue children as per-channel gains, each one optional.
     */
    private RgbGainParam parseRgb(NodeList node) {
        RgbGainParam param = null;

        if (node != null && node.item(0) != null) {
            param = new RgbGainParam();
            Element element = (Element) node.item(0);
            NodeList item = element.getElementsByTagName("red");
            if (item != null && item.item(0) != null) {
                float rgbR = parseFloatValue(item);
                param.setRedGain(rgbR);
            }

            item = element.getElementsByTagName("green");
            if (item != null && item.item(0) != null) {
                float rgbG = parseFloatValue(item);
                param.setGreenGain(rgbG);
            }

            item = element.getElementsByTagName("blue");
            if (item != null && item.item(0) != null) {
                float rgbB = parseFloatValue(item);
                param.setBlueGain(rgbB);
            }
        }

        return param;
    }

    /**
     * Version 6.0 vignette: "start" goes to setIntensity and red, green and blue go to the colour
     * setters. The version 5.0 form in parseGpuVignette instead reads one colour list and an end
     * value.
     */
    private VignetteParam parseVignette(NodeList node) {
        VignetteParam param = null;

        if (node != null && node.item(0) != null) {
            param = new VignetteParam();
            Element element = (Element) node.item(0);
            NodeList item = element.getElementsByTagName("start");
            if (item != null && item.item(0) != null) {
                float vinnetStart = parseFloatValue(item);
                param.setIntensity(vinnetStart);
            }

            item = element.getElementsByTagName("red");
            if (item != null && item.item(0) != null) {
                float vinnetR = parseFloatValue(item);
                param.setRed(vinnetR);
            }

            item = element.getElementsByTagName("green");
            if (item != null && item.item(0) != null) {
                float vinnetG = parseFloatValue(item);
                param.setGreen(vinnetG);
            }

            item = element.getElementsByTagName("blue");
            if (item != null && item.item(0) != null) {
                float vinnetB = parseFloatValue(item);
                param.setBlue(vinnetB);
            }
        }

        return param;
    }

    /**
     * Reads up to 24 values, hue, saturation and lightness for each of eight colour bands, from
     * children named "<kind>_<band>". Each one is optional and set only when its tag exists.
     */
    private HsvExSetting parseHsvEx(NodeList node) {
        HsvExSetting param = null;

        if (node != null && node.item(0) != null) {
            param = new HsvExSetting();
            Element element = (Element) node.item(0);
            NodeList item = element.getElementsByTagName("hue_red");
            if (item != null && item.item(0) != null) {
                float hueR = parseFloatValue(item);
                param.setHueRed(hueR);
            }

            item = element.getElementsByTagName("hue_orange");
            if (item != null && item.item(0) != null) {
                float hueO = parseFloatValue(item);
                param.setHueOrange(hueO);
            }

            item = element.getElementsByTagName("hue_yellow");
            if (item != null && item.item(0) != null) {
                float hueY = parseFloatValue(item);
                param.setHueYellow(hueY);
            }

            item = element.getElementsByTagName("hue_green");
            if (item != null && item.item(0) != null) {
                float hueG = parseFloatValue(item);
                param.setHueGreen(hueG);
            }

            item = element.getElementsByTagName("hue_aqua");
            if (item != null && item.item(0) != null) {
                float hueC = parseFloatValue(item);
                param.setHueAqua(hueC);
            }

            item = element.getElementsByTagName("hue_blue");
            if (item != null && item.item(0) != null) {
                float hueB = parseFloatValue(item);
                param.setHueBlue(hueB);
            }

            item = element.getElementsByTagName("hue_purple");
            if (item != null && item.item(0) != null) {
                float hueP = parseFloatValue(item);
                param.setHuePurple(hueP);
            }

            item = element.getElementsByTagName("hue_magenta");
            if (item != null && item.item(0) != null) {
                float hueM = parseFloatValue(item);
                param.setHueMagenta(hueM);
            }

            item = element.getElementsByTagName("saturation_red");
            if (item != null && item.item(0) != null) {
                float satuR = parseFloatValue(item);
                param.setSaturationRed(satuR);
            }

            item = element.getElementsByTagName("saturation_orange");
            if (item != null && item.item(0) != null) {
                float satuO = parseFloatValue(item);
                param.setSaturationOrange(satuO);
            }

            item = element.getElementsByTagName("saturation_yellow");
            if (item != null && item.item(0) != null) {
                float satuY = parseFloatValue(item);
                param.setSaturationYellow(satuY);
            }

            item = element.getElementsByTagName("saturation_green");
            if (item != null && item.item(0) != null) {
                float satuG = parseFloatValue(item);
                param.setSaturationGreen(satuG);
            }

            item = element.getElementsByTagName("saturation_aqua");
            if (item != null && item.item(0) != null) {
                float satuC = parseFloatValue(item);
                param.setSaturationAqua(satuC);
            }

            item = element.getElementsByTagName("saturation_blue");
            if (item != null && item.item(0) != null) {
                float satuB = parseFloatValue(item);
                param.setSaturationBlue(satuB);
            }

            item = element.getElementsByTagName("saturation_purple");
            if (item != null && item.item(0) != null) {
                float satuP = parseFloatValue(item);
                param.setSaturationPurple(satuP);
            }

            item = element.getElementsByTagName("saturation_magenta");
            if (item != null && item.item(0) != null) {
                float satuM = parseFloatValue(item);
                param.setSaturationMagenta(satuM);
            }

            item = element.getElementsByTagName("lightness_red");
            if (item != null && item.item(0) != null) {
                float lightR = parseFloatValue(item);
                param.setLightnessRed(lightR);
            }

            item = element.getElementsByTagName("lightness_orange");
            if (item != null && item.item(0) != null) {
                float lightO = parseFloatValue(item);
                param.setLightnessOrange(lightO);
            }

            item = element.getElementsByTagName("lightness_yellow");
            if (item != null && item.item(0) != null) {
                float lightY = parseFloatValue(item);
                param.setLightnessYellow(lightY);
            }

            item = element.getElementsByTagName("lightness_green");
            if (item != null && item.item(0) != null) {
                float lightG = parseFloatValue(item);
                param.setLightnessGreen(lightG);
            }

            item = element.getElementsByTagName("lightness_aqua");
            if (item != null && item.item(0) != null) {
                float lightC = parseFloatValue(item);
                param.setLightnessAqua(lightC);
            }

            item = element.getElementsByTagName("lightness_blue");
            if (item != null && item.item(0) != null) {
                float lightB = parseFloatValue(item);
                param.setLightnessBlue(lightB);
            }

            item = element.getElementsByTagName("lightness_purple");
            if (item != null && item.item(0) != null) {
                float lightP = parseFloatValue(item);
                param.setLightnessPurple(lightP);
            }

            item = element.getElementsByTagName("lightness_magenta");
            if (item != null && item.item(0) != null) {
                float lightM = parseFloatValue(item);
                param.setLightnessMagenta(lightM);
            }
        }

        return param;
    }

    /**
     * Reads the "curve" child as a list of floats. An empty curve tag gives null from
     * parseFloatArray, and the parameter is then returned without values.
     */
    private LevelValuesParam parseToneCurve(NodeList node) {
        LevelValuesParam param = null;

        if (node != null && node.item(0) != null) {
            param = new LevelValuesParam();
            Element element = (Element) node.item(0);
            NodeList item = element.getElementsByTagName("curve");
            if (item != null && item.item(0) != null) {
                float[] curve = parseFloatArray(item);
                if (curve != null) {
                    param.setValues(curve);
                }
            }
        }

        return param;
    }

    /**
     * Version 5.0 clarity: the number is the element's own text, for example
     * <gpu_clarity_ex>0.5</gpu_clarity_ex>. Empty text throws and ends the parse.
     */
    private ClaritySetting parseClarityEx(NodeList node) {
        ClaritySetting param = null;

        if (node != null && node.item(0) != null) {
            param = new ClaritySetting();
            Float intensity = parseFloatValue(node);
            param.setIntensity(intensity.floatValue());
        }

        return param;
    }

    /**
     * The tag text names an image file. The parameter exists only when a bitmap was decoded, so a
     * missing tag or a failed decode gives null.
     */
    private PreviewBitmapParam parseVibrance(NodeList node) {
        PreviewBitmapParam param = null;

        Bitmap bitmap = parseBitmap(node);
        if (bitmap != null) {
            param = new PreviewBitmapParam();
            param.setBitmap(bitmap);
        }

        return param;
    }

    /**
     * Same as parseVibrance, but wraps the decoded image in a plain BitmapParam.
     */
    private BitmapParam parseHsl(NodeList node) {
        BitmapParam param = null;

        Bitmap bitmap = parseBitmap(node);
        if (bitmap != null) {
            param = new BitmapParam();
            param.setBitmap(bitmap);
        }

        return param;
    }

    /**
     * Version 5.0 vignette: "color" holds a list of floats, "start" goes to setIntensity and "end"
     * goes to setFeather.
     */
    private VignetteParam parseGpuVignette(NodeList node) {
        VignetteParam param = null;

        if (node != null && node.item(0) != null) {
            param = new VignetteParam();
            Element element = (Element) node.item(0);
            NodeList item = element.getElementsByTagName("color");
            if (item != null && item.item(0) != null) {
                float[] vinetColor = parseFloatArray(item);
                param.setRgbArray(vinetColor);
            }

            item = element.getElementsByTagName("start");
            if (item != null && item.item(0) != null) {
                float vinetStart = parseFloatValue(item);
                param.setIntensity(vinetStart);
            }

            item = element.getElementsByTagName("end");
            if (item != null && item.item(0) != null) {
                float vinetEnd = parseFloatValue(item);
                param.setFeather(vinetEnd);
            }
        }

        return param;
    }

    /**
     * Reads the element's own text as the saturation value. Empty text throws
     * NumberFormatException, which parseStream catches.
     */
    private SaturationParam parseGpuSaturation(NodeList node) {
        SaturationParam param = null;

        if (node != null && node.item(0) != null) {
            param = new SaturationParam();
            Float saturation = parseFloatValue(node);
            param.setIntensity(saturation.floatValue());
        }

        return param;
    }

    /**
     * The element's text is a float list. A missing or empty tag gives empty text, so
     * parseFloatArray returns null and no parameter is built.
     */
    private CurveValuesParam parseWhiteBalanceMatrix(NodeList node) {
        CurveValuesParam param = null;

        if (node != null) {
            float[] matrix = parseFloatArray(node);
            if (matrix != null) {
                param = new CurveValuesParam();
                param.setValues(matrix);
            }
        }

        return param;
    }

    /**
     * Same as parseWhiteBalanceMatrix, but stores the list as tone curve values.
     */
    private LevelValuesParam parseToneCurveRgb(NodeList node) {
        LevelValuesParam param = null;

        if (node != null) {
            float[] curve = parseFloatArray(node);
            if (curve != null) {
                param = new LevelValuesParam();
                param.setValues(curve);
            }
        }

        return param;
    }

    /**
     * Text "0.25" gives 0.25f. Empty text, from a missing tag, throws NumberFormatException and
     * never returns null.
     */
    private Float parseFloatValue(NodeList node) {
        return Float.parseFloat(getText(node));
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so "1" or "yes" give false.
     */
    private Boolean parseBoolValue(NodeList node) {
        return Boolean.parseBoolean(getText(node));
    }

    /**
     * Turns a comma list such as "(1, 0, 1)" into ints by rounding each part.
     */
    private int[] parseIntArray(NodeList node) {
        // Strips '[', ']', '(', ')', whitespace and '+' before splitting on commas. An empty or
        // non-numeric component throws NumberFormatException.
        String text = getText(node).replaceAll("[\\[\\]()\\s+]", "");
        String[] components = text.split(",");
        int[] values = new int[components.length];

        for (int i = 0; i < components.length; ++i) {
            // Math.round on a double returns a long that is then cast to int, so 0.5 becomes 1 and
            // 0.49 becomes 0, which matters for the on/off test in parseSmartFocusFlags.
            values[i] = (int) Math.round(Double.valueOf(Double.parseDouble(components[i].trim())));
        }

        return values;
    }

    /**
     * Returns null for empty text, so a missing tag gives null here while parseIntArray would
     * throw. A non-numeric part still throws NumberFormatException.
     */
    private float[] parseFloatArray(NodeList node) {
        String text = getText(node);
        if (text.length() == 0) {
            return null;
        }
        // The same characters are stripped as in parseIntArray, so "[0.1, 0.5, 1.0]" splits into
        // 0.1f, 0.5f and 1.0f.
        text = text.replaceAll("[\\[\\]()\\s+]", "");
        String[] components = text.split(",");
        float[] values = new float[components.length];

        for (int i = 0; i < components.length; ++i) {
            values[i] = Float.valueOf(Float.parseFloat(components[i].trim()));
        }

        return values;
    }

    /**
     * Decodes the image named by the tag text. Returns null for empty text or when the decoder
     * yields no bitmap.
     */
    private Bitmap parseBitmap(NodeList node) {
        Bitmap bitmap = null;
        String text = getText(node);
        if (text.length() == 0) {
            return null;
        }

        text = text.trim();
        if (!text.startsWith("assets://")) {
            text = basePath + File.separatorChar + text;
        }
        bitmap = ActivityPhotoZoom.decodeAssetBitmap(text);

        return bitmap;
    }

    /**
     * Catches every Throwable, so both a missing child, read as "", and a non-numeric one return
     * the default.
     */
    private static float getFloatAttribute(Element element, String name, float default_) {
        try {
            return Float.parseFloat(getChildElementText(element, name));
        } catch (Throwable t) {
            return default_;
        }
    }

    /**
     * Reads the text of the first descendant element with that tag, not an XML attribute of the
     * element.
     */
    private static String getChildElementText(Element element, String name) {
        return getText(element.getElementsByTagName(name));
    }

    /**
     * Returns the trimmed value of the first child node of the first matching element, or "" when
     * there is no element or it has no children. Callers rely on this "" to mean missing.
     */
    private static String getText(NodeList node) {
        String text = "";
        if ((node != null) && (node.item(0) != null)) {
            NodeList textList = node.item(0).getChildNodes();
            if ((textList != null) && (textList.item(0) != null)) {
                // Only the first child node is read, so text split by a comment or a nested
                // element is cut at the first piece.
                String tempValue = textList.item(0).getNodeValue();
                text = tempValue.trim();
            }
        }

        return text;
    }

    /**
     * Result of one parse. It is a non-static inner class, so every instance keeps a reference to
     * the parser that made it.
     */
    public class ParsedEffect {
        public String guid;
        public LocalizedName names;
        public ModeFlags modes;
        public SmartFocusFlags smartFocus;
        public float version;
        public boolean beautyFilter;
        public DevelopSetting setting;
    }

    /**
     * One display name per language code read from the name element, plus def.
     */
    public class LocalizedName {
        public String enu;
        public String cht;
        public String chs;
        public String jpn;
        public String kor;
        public String deu;
        public String esp;
        public String fra;
        public String ita;
        public String plk;
        public String ptg;
        public String ptb;
        public String rus;
        public String nld;
        public String trk;
        public String tha;
        public String ind;
        public String msl;
        public String def;
    }

    /**
     * The defaults apply when the mode element or one of its children is missing: only edit is on.
     */
    public class ModeFlags {
        public boolean liveMode = false;
        public boolean captureMode = false;
        public boolean editMode = true;
    }

    /**
     * All three default to on, and parseSmartFocusFlags turns them off only when a listed value
     * rounds to 0 or less.
     */
    public class SmartFocusFlags {
        public boolean all = true;
        public boolean foreground = true;
        public boolean background = true;
    }
}
