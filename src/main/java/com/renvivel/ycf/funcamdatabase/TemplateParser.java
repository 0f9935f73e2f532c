/*
 * Reads one makeup template XML, from the app's assets or from a file, and turns it into records
 * appended to the lists of output.data: pattern groups with their masks, color items, palettes,
 * styles, pattern–palette links, looks with their effects, and translations. The constructor fixes
 * the folder, full path and source type, and parse() does all the work in one pass. That pass
 * reads the root version, then walks the sections under each preset tag, then the preset elements,
 * then the Translation elements. Several helpers look back into palettes and color items already
 * collected in output.data, so the order of that walk matters. Configuration, SAX and I/O errors
 * are stored in output.error instead of being thrown.
 */
package com.renvivel.ycf.funcamdatabase;

import android.text.TextUtils;

import com.renvivel.ycf.funcamdatabase.color.ColorItem;
import com.renvivel.ycf.funcamdatabase.look.Look;
import com.renvivel.ycf.funcamdatabase.look.LookCategory;
import com.renvivel.ycf.funcamdatabase.look.LookEffect;
import com.renvivel.ycf.funcamdatabase.mask.Mask;
import com.renvivel.ycf.funcamdatabase.palette.Palette;
import com.renvivel.ycf.funcamdatabase.palette.PaletteStyle;
import com.renvivel.ycf.funcamdatabase.pattern.PatternGroup;
import com.renvivel.ycf.funcamdatabase.pattern.PatternPalette;
import com.renvivel.ycf.funcamdatabase.style.Style;
import com.renvivel.ycf.funcamdatabase.tattoo.TattooMask;
import com.renvivel.ycf.funcamdatabase.translation.Translation;
import com.pf.common.utility.Log;
import com.pf.common.utility.SneakyThrow;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One parser per template source; it keeps the source and the result it fills, and only parse()
 * reads the file.
 */
final class TemplateParser
{
    /**
     * Kept as given; createItemFromNode reads source.sourceType from it instead of the cached
     * sourceType field.
     */
    FunCamEffects.Source source;
	/**
	 * Receives every parsed record through output.data and any caught parse or I/O exception
	 * through output.error.
	 */
	FunCamEffects.Result output;
    /**
     * Folder of the template, joined in front of every relative path the template names: masks,
     * thumbnails, second sources and preview images.
     */
    private final String pathPrefix;
    private final String path;
    /**
     * Its name() is stored on each record; it also decides the download flag and lets SKU sources
     * replace palettes that are already stored.
     */
    private final UIDataType.SourceType sourceType;

	/**
	 * Only copies fields and joins the path; no file is opened until parse() runs.
	 */
	public TemplateParser( FunCamEffects.Source source, FunCamEffects.Result output )
	{
		this.source = source;
		this.output = output;
        this.pathPrefix = source.folder;
        this.path = this.pathPrefix + source.fileName;
        this.sourceType = source.sourceType;
	}

	/**
	 * Each call appends to the lists in output.data, so calling it twice on the same result adds
	 * the same template's records twice. Only ParserConfigurationException, SAXException and
	 * IOException are caught. Runtime exceptions, such as a NumberFormatException from a bad
	 * number, still close the stream in finally and then leave the method.
	 */
	protected void parse()
	{
		// Starts as null so that finally closes the stream only if it was opened.
		InputStream inputStream = null;
		try
		{
			// Alias of output.data; some lines below write through output.data directly, which is
			// the same object.
			FunCamEffects.ParsedData ret = output.data;

            if( path.indexOf ("assets://") == 0 )
                inputStream = FunCamEffects.assets.open (path.substring ("assets://".length ()));
            else
                inputStream = new FileInputStream(path);

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// The default DOM builder reads the whole document into memory before any element is
			// examined.
			Document doc = dBuilder.parse(inputStream);

			// Normalizing joins adjacent text nodes, so the getTextContent().trim() calls below
			// see each value whole.
			doc.getDocumentElement().normalize();
	
			// Only the first "makeup" element is used; if there is none, item(0) is null and the
			// next line throws a NullPointerException that is not caught here.
			Element makeupNode = (Element) (doc.getElementsByTagName("makeup").item(0));

			// The version attribute must parse as a float, since an empty or missing one throws
			// NumberFormatException. The value goes into the static FunCamEffects.version, so the
			// template parsed last sets it for all code that reads it.
			float version = Float.parseFloat(makeupNode.getAttribute("version"));
            FunCamEffects.version = version;

			// String form of an empty color value, handed on to every createItem call.
			String defColorStr = UIDataType.ColorValue.Data.empty().toString();

			// Tags that do not occur are skipped. For a tag that does occur, only its first
			// element is read, and getElementsByTagName finds it at any depth under makeup.
			for (String tag : FunCamEffects.presetTags) {
                NodeList tagNode = makeupNode.getElementsByTagName(tag);
                if(tagNode.getLength()==0)
                    continue;

                Element tagElement = (Element)tagNode.item(0);
                // The child list also holds whitespace text nodes; their names match none of the
                // section names below, so they fall through without effect.
                NodeList tagElementNodes = tagElement.getChildNodes();

                // running order of the palettes created for this tag
                int order = 0;

                for (int n = 0; n < tagElementNodes.getLength(); ++n) {
                    Node node = tagElementNodes.item(n);

                    // Each pattern becomes one pattern group plus its masks, tattoo masks,
                    // colored-mask colors and palette links.
                    if (node.getNodeName().equals("patterns")) {
                        NodeList patternNodes = ((Element) node).getElementsByTagName("pattern");
                        for (int i = 0; i < patternNodes.getLength(); ++i) {
                            Element tattoo = (Element) (patternNodes.item(i));

                            // A pattern whose guid already has a group in the database is skipped
                            // whole, so parsing the same template again does not add that group a
                            // second time.
                            String group_guid = tattoo.getAttribute("guid");
                            // Patterns from this section are always given the EDIT support mode.
                            String supportedMode = UIDataType.SupportMode.EDIT.name();
                            if (FunCamDatabase.getGroupDao().find(group_guid) != null)
                                continue;

                            // The thumbnail goes through thumbnailPath with the template version
                            // and is joined to the folder later, when the group is built.
                            String thumbnail = FunCamEffects.thumbnailPath(tattoo.getAttribute("thumbnail"), version);
                            String texture_supported_mode = tattoo.getAttribute("texture_supported_mode");
                            List<Mask> masks = new ArrayList<>();
                            List<TattooMask> V2Files = new ArrayList<>();
                            UIDataType.LipstickProfile lipstickProfile = UIDataType.LipstickProfile.defaultProfile();
                            UIDataType.EyebrowMode eyebrowMode = UIDataType.EyebrowMode.NONE;
                            JSONObject groupAttributeData = new JSONObject();
                            // Every "name" element under the pattern is gathered, at any depth,
                            // and flattened into one localized string.
                            String name = FunCamEffects.localizedNames(tattoo.getElementsByTagName("name")).toString();
                            NodeList patternMaskNodes = tattoo.getElementsByTagName("pattern_mask");
                            NodeList tattooMaskNodes = tattoo.getElementsByTagName("tattoo_mask");
                            NodeList lipstickProfileNodes = tattoo.getElementsByTagName("lipstick_profile");
                            NodeList coloredMaskNodes = tattoo.getElementsByTagName("colored_mask");
                            // This finds "color" elements at any depth, so it also finds the
                            // colors nested inside colored_mask masks; those become
                            // pattern–palette links below as well as color items.
                            NodeList colorNodes = tattoo.getElementsByTagName("color");
                            NodeList paletteNodes = tattoo.getElementsByTagName("palettes");
                            NodeList eyebrowModeNodes = tattoo.getElementsByTagName("eyebrow_mode");
                            // Cleared by any missing file. Each mask loop below tests it in its
                            // condition, so once it is false the later mask sections stop and the
                            // group is not stored.
                            boolean allMasksExist = true;
                            // Overwritten by each pattern mask, so the defaultcolor of the last
                            // mask read is the one used for the group.
                            String defaultColor = "";

                            for (int j = 0; j < patternMaskNodes.getLength() && allMasksExist; j++) {
                                NodeList maskNodes = ((Element) patternMaskNodes.item(j)).getElementsByTagName("mask");
                                for (int k = 0; k < maskNodes.getLength(); k++) {
                                    Element maskElement = (Element) (maskNodes.item(k));

                                    // The path is built even when src is empty; in that case it is
                                    // just the folder, and the existence check below is skipped.
                                    String src = maskElement.getAttribute("src");
                                    String maskPath = this.pathPrefix + src;

                                    String imageSrc = maskElement.getAttribute("imagesrc");
                                    String thumbnailPath = this.pathPrefix + imageSrc;

                                    // Unlike src, these optional paths become "" when the
                                    // attribute is missing, not the bare folder.
                                    String obbPath = withPathPrefix(maskElement.getAttribute("obb_path"));
                                    String occluderPath = withPathPrefix(maskElement.getAttribute("occluder_path"));

                                    // A src or imagesrc that is named but not found clears the
                                    // flag and leaves this mask list; the outer loop condition
                                    // then stops the remaining pattern_mask elements.
                                    if (!TextUtils.isEmpty(src) && !FunCamEffects.fileExists(maskPath)) {
                                        allMasksExist = false;
                                        break;
                                    }

                                    if (!TextUtils.isEmpty(imageSrc) && !FunCamEffects.fileExists(thumbnailPath)) {
                                        allMasksExist = false;
                                        break;
                                    }

                                    defaultColor = maskElement.getAttribute("defaultcolor");
                                    // DOM getAttribute returns "" for a missing attribute, so
                                    // every key is written, with an empty value when the template
                                    // omits it.
                                    JSONObject attributeData = new JSONObject();
                                    try {
                                        attributeData.put("position", maskElement.getAttribute("position"));
                                        attributeData.put("eyeleft", maskElement.getAttribute("eyeleft"));
                                        attributeData.put("eyetop", maskElement.getAttribute("eyetop"));
                                        attributeData.put("eyeright", maskElement.getAttribute("eyeright"));
                                        attributeData.put("eyebottom", maskElement.getAttribute("eyebottom"));
                                        attributeData.put("eyeshadowside", maskElement.getAttribute("eyeshadowside"));
                                    } catch (JSONException exc) {
                                        // should not happen
                                    }

                                    try {
                                        // shapesrc is joined to the folder even when it is empty,
                                        // so a missing attribute stores the bare folder path; the
                                        // same holds for secondsrc below.
                                        attributeData.put("shapesrc", this.pathPrefix + maskElement.getAttribute("shapesrc"));
                                        attributeData.put("browhead", maskElement.getAttribute("browhead"));
                                        attributeData.put("browtop", maskElement.getAttribute("browtop"));
                                        attributeData.put("browtail", maskElement.getAttribute("browtail"));
                                        attributeData.put("basicbrowhead", maskElement.getAttribute("basicbrowhead"));
                                        attributeData.put("basicbrowtop", maskElement.getAttribute("basicbrowtop"));
                                        attributeData.put("basicbrowtail", maskElement.getAttribute("basicbrowtail"));
                                        attributeData.put("basiceyehead", maskElement.getAttribute("basiceyehead"));
                                        attributeData.put("basiceyetop", maskElement.getAttribute("basiceyetop"));
                                        attributeData.put("basiceyetail", maskElement.getAttribute("basiceyetail"));
                                    } catch (JSONException exc) {
                                        // should not happen
                                    }

                                    try {
                                        // Stores the joined thumbnail path, not the raw imagesrc
                                        // attribute.
                                        attributeData.put("imagesrc", thumbnailPath);
                                    } catch (JSONException exc) {
                                        // should not happen
                                    }

                                    try {
                                        attributeData.put("modelanchorleft", maskElement.getAttribute("modelanchorleft"));
                                        attributeData.put("modelanchorright", maskElement.getAttribute("modelanchorright"));
                                        attributeData.put("modelanchorlefttop", maskElement.getAttribute("modelanchorlefttop"));
                                        attributeData.put("modelanchorleftbottom", maskElement.getAttribute("modelanchorleftbottom"));
                                        attributeData.put("modelanchorrighttop", maskElement.getAttribute("modelanchorrighttop"));
                                        attributeData.put("modelanchorrightbottom", maskElement.getAttribute("modelanchorrightbottom"));
                                        attributeData.put("eyewearwidth", maskElement.getAttribute("eyewearwidth"));
                                        attributeData.put("secondsrc", this.pathPrefix + maskElement.getAttribute("secondsrc"));
                                    } catch (JSONException exc) {
                                        // should not happen
                                    }

                                    try {
                                        attributeData.put("modelanchorlefteye", maskElement.getAttribute("modelanchorlefteye"));
                                        attributeData.put("modelanchorrighteye", maskElement.getAttribute("modelanchorrighteye"));
                                        attributeData.put("modelanchorleftface", maskElement.getAttribute("modelanchorleftface"));
                                        attributeData.put("modelanchorrightface", maskElement.getAttribute("modelanchorrightface"));
                                        attributeData.put("wigshadowstrength", maskElement.getAttribute("wigshadowstrength"));
                                    } catch (JSONException exc) {
                                        // should not happen
                                    }

                                    // The id is the 1-based position within one pattern_mask
                                    // element, so it starts again at "1" for each pattern_mask;
                                    // two pattern_mask blocks with one mask each both give id "1".
                                    String id = String.valueOf(k + 1);
                                    // The two empty strings are the places that colored masks fill
                                    // with a thumbnail and their own color group id further down.
                                    masks.add(new Mask(group_guid, id, maskPath, attributeData.toString(), "", "", obbPath, occluderPath));
                                }
                            }

                            // Tattoo masks are always checked for existence, even when src is
                            // empty, and the check runs only after the attribute JSON has been
                            // built.
                            for (int j = 0; j < tattooMaskNodes.getLength() && allMasksExist; j++) {
                                NodeList maskNodes = ((Element) (tattooMaskNodes.item(j))).getElementsByTagName("mask");
                                for (int k = 0; k < maskNodes.getLength(); k++) {
                                    Element ele = (Element) (maskNodes.item(k));
                                    String maskPath = this.pathPrefix + ele.getAttribute("src");

                                    JSONObject attributeData = new JSONObject();
                                    try {
                                        attributeData.put("eyeleft", ele.getAttribute("eyeleft"));
                                        attributeData.put("eyetop", ele.getAttribute("eyetop"));
                                        attributeData.put("eyeright", ele.getAttribute("eyeright"));
                                        attributeData.put("eyebottom", ele.getAttribute("eyebottom"));
                                        attributeData.put("browhead", ele.getAttribute("browhead"));
                                        attributeData.put("browtop", ele.getAttribute("browtop"));
                                        attributeData.put("browtail", ele.getAttribute("browtail"));
                                        attributeData.put("side", ele.getAttribute("side"));
                                        attributeData.put("position", ele.getAttribute("position"));
                                        attributeData.put("blend_mode", ele.getAttribute("blend_mode"));
                                        attributeData.put("intensity", ele.getAttribute("intensity"));
                                    } catch (JSONException exc) {
                                        // should not happen
                                    }

                                    if (FunCamEffects.fileExists(maskPath)) {
                                        // Tattoo masks are kept apart from plain masks and reach
                                        // ret.tattooMasks only if the whole group passes.
                                        V2Files.add(new TattooMask(group_guid, String.valueOf(k + 1), maskPath, attributeData.toString(), "", ""));
                                    } else {
                                        allMasksExist = false;
                                        break;
                                    }
                                }
                            }

                            // A colored mask needs its src file, and also its secondsrc file when
                            // one is named; otherwise the flag is cleared and this section stops.
                            for (int j = 0; j < coloredMaskNodes.getLength() && allMasksExist; j++) {
                                NodeList maskNodes = ((Element) (coloredMaskNodes.item(j))).getElementsByTagName("mask");
                                for (int k = 0; k < maskNodes.getLength(); k++) {
                                    Element ele = (Element) (maskNodes.item(k));

                                    String maskPath = this.pathPrefix + ele.getAttribute("src");
                                    String secondSrc = ele.getAttribute("secondsrc");
                                    String first_thumbnail = ele.getAttribute("thumbnail");
                                    // The thumbnail is joined to the folder only when it is given,
                                    // so a missing one stays "" and does not become the bare
                                    // folder.
                                    first_thumbnail = first_thumbnail.isEmpty() ? "" : this.pathPrefix + first_thumbnail;
                                    String secondPath = this.pathPrefix + secondSrc;

                                    if (FunCamEffects.fileExists(maskPath)) {
                                        // An empty secondsrc passes this check; a named one must
                                        // exist.
                                        if (TextUtils.isEmpty(secondSrc) || FunCamEffects.fileExists(secondPath)) {
                                            JSONObject attributeData = new JSONObject();
                                            try {
                                                attributeData.put("modelanchorleft", ele.getAttribute("modelanchorleft"));
                                                attributeData.put("modelanchorright", ele.getAttribute("modelanchorright"));
                                                attributeData.put("modelanchorlefttop", ele.getAttribute("modelanchorlefttop"));
                                                attributeData.put("modelanchorleftbottom", ele.getAttribute("modelanchorleftbottom"));
                                                attributeData.put("modelanchorrighttop", ele.getAttribute("modelanchorrighttop"));
                                                attributeData.put("modelanchorrightbottom", ele.getAttribute("modelanchorrightbottom"));
                                                attributeData.put("eyewearwidth", ele.getAttribute("eyewearwidth"));
                                                if (TextUtils.isEmpty(secondSrc)) {
                                                    // Keeps an absent second source as "" in the JSON
                                                    // instead of the bare folder path.
                                                    secondPath = "";
                                                }
                                                attributeData.put("secondsrc", secondPath);
                                            } catch (JSONException exc) {
                                                // should not happen
                                            }

                                            // A fresh id for each colored mask ties the mask to
                                            // the color items made from its own color children.
                                            String uniqueMaskGUID = FunCamEffects.newGuid();

                                            NodeList colors2 = ele.getElementsByTagName("color");
                                            for (int m = 0; m < colors2.getLength(); m++) {
                                                // These color items go into ret.colorItems at once,
                                                // before the later masks of the group are checked,
                                                // so they are kept even if the group is dropped
                                                // afterwards.
                                                ColorItem item = createItem(uniqueMaskGUID, colors2.item(m), -1, false, -1, -1, tag, null, null, defColorStr, sourceType.name());
                                                ret.colorItems.add(item);
                                            }

                                            String id = String.valueOf(k + 1);
                                            masks.add(new Mask(group_guid, id, maskPath, attributeData.toString(), first_thumbnail, uniqueMaskGUID, "", ""));
                                            // Success skips the two lines below; reaching them
                                            // means the main file or the named second file is
                                            // missing.
                                            continue;
                                        }
                                    }
                                    allMasksExist = false;
                                    break;
                                }
                            }

                            // When several lipstick_profile elements exist, each one replaces the
                            // last, so the last type read is kept; the eyebrow_mode loop below
                            // works the same way.
                            for (int j = 0; j < lipstickProfileNodes.getLength(); j++) {
                                UIDataType.LipstickProfile.LipstickType lipstickType =
                                    UIDataType.LipstickProfile.parseType(((Element) lipstickProfileNodes.item(j)).getAttribute("type"));
                                lipstickProfile = new UIDataType.LipstickProfile(lipstickType);
                            }

                            for (int j = 0; j < eyebrowModeNodes.getLength(); j++) {
                                eyebrowMode = UIDataType.EyebrowMode.fromType(((Element) eyebrowModeNodes.item(j)).getAttribute("type"));
                            }

                            for (int j = 0; j < colorNodes.getLength(); j++) {
                                String color_guid = ((Element) colorNodes.item(j)).getAttribute("guid");
                                // Each color guid, including those of colors inside colored masks,
                                // becomes a pattern–palette link with one shade and no
                                // intensities. These links are added whether or not the group is
                                // stored.
                                ret.patternPalettes.add(new PatternPalette(group_guid, color_guid, sourceType.name(), 1, null, "", ""));
                            }

                            if (paletteNodes.getLength() > 0) {
                                // Only the first palettes element is read; each palette_guid's
                                // text is the palette guid it links to.
                                NodeList paletteGuidList = ((Element) paletteNodes.item(0)).getElementsByTagName("palette_guid");
                                for (int j = 0; j < paletteGuidList.getLength(); j++) {
                                    Element palette = (Element) (paletteGuidList.item(j));
                                    String palette_guid = palette.getTextContent().trim();
                                    String csv = palette.getAttribute("color_intensities");
                                    // The shade count is the number of comma-separated
                                    // intensities: "80,60,40" gives 3, and an empty attribute
                                    // gives 0 instead of the 1 that splitting "" would give.
                                    String[] strs = csv.isEmpty() ? new String[0] : csv.split(",");
                                    int shade = strs != null ? strs.length : 0;
                                    String radius = palette.getAttribute("radius");

                                    ret.patternPalettes.add(new PatternPalette(group_guid, palette_guid, sourceType.name(), shade, csv, radius, ""));
                                }
                            }

                            try {
                                groupAttributeData.put("lipstick_type", lipstickProfile.getLipstickType().name());
                                groupAttributeData.put("eyebrow_mode", eyebrowMode.getValue());
                            } catch (Throwable exc) {
                                // Unlike the other JSON blocks, a failure here is rethrown through
                                // SneakyThrow.sneakyThrow instead of being ignored.
                                throw SneakyThrow.sneakyThrow(exc);
                            }

                            // The thumbnail path is joined to the folder even when it is empty.
                            String thumbnailPath = this.pathPrefix + thumbnail;
                            boolean isDownload = sourceType == UIDataType.SourceType.DOWNLOAD;
                            // defaultcolor is normalized only when a mask gave one; otherwise the
                            // group stores "".
                            String defaultColorValue = !TextUtils.isEmpty(defaultColor) ? FunCamEffects.normalizeColor(defaultColor) : "";
                            if (TextUtils.isEmpty(texture_supported_mode)) {
                                texture_supported_mode = "";
                            }

                            // The group record is always built, but the check below decides
                            // whether it and its masks are stored.
                            PatternGroup groupData = new PatternGroup(group_guid, tag, name, thumbnailPath, sourceType.name(), supportedMode, version, isDownload, "", groupAttributeData.toString(), defaultColorValue, texture_supported_mode);

                            // the group is only stored once every mask file is present
                            if (allMasksExist) {
                                for (Mask mask : masks) {
                                    ret.masks.add(mask);
                                }

                                for (TattooMask V2File : V2Files) {
                                    ret.tattooMasks.add(V2File);
                                }

                                ret.patternGroups.add(groupData);
                            }
                        }
                    }
                    else if (node.getNodeName().equals("colors")) {
                        // Engine colors are matched to colors by index: the j-th engine_color goes
                        // with the j-th color, and colors beyond that list get null.
                        NodeList engineColors = ((Element) node).getElementsByTagName("engine_colors");
                        List<String> engineColorList = null;
                        if (engineColors.getLength() > 0) {
                            engineColorList = new ArrayList<>();

                            NodeList engineColorArray = ((Element) engineColors.item(0)).getElementsByTagName("engine_color");
                            for (int j = 0; j < engineColorArray.getLength(); ++j) {
                                engineColorList.add(engineColorArray.item(j).getTextContent().trim());
                            }
                        }

                        Element colorsElement = (Element) node;
                        NodeList colorArray = colorsElement.getElementsByTagName("color");
                        // Plain colors and level colors are found at any depth under the section
                        // and handled in separate loops, both using the same order counter.
                        NodeList levelColorsArray = colorsElement.getElementsByTagName("level_color");

                        for (int j = 0; j < colorArray.getLength(); ++j) {
                            Node colorNode = colorArray.item(j);
                            Element colorElement = (Element) colorNode;
                            String intensityStr = colorElement.getAttribute("intensity");
                            // Each plain color gets its own new color group id, so it can stand
                            // alone as a one-color palette.
                            String colorGroupId = FunCamEffects.newGuid();
                            // toInt is applied to the raw attribute, which may be "" when
                            // intensity is missing.
                            int intensity = FunCamEffects.toInt(intensityStr);
                            String engineColor = engineColorList != null && engineColorList.size() > j ? engineColorList.get(j) : null;

                            ColorItem item = createItem(colorGroupId, colorNode, intensity, false, -1, -1, tag, engineColor, null, defColorStr, sourceType.name());
                            // Plain colors are stored as color items for every tag, even when no
                            // palette is made for them below.
                            ret.colorItems.add(item);

                            // Eye shadow and lipstick colors stay loose color items; colors for
                            // any other tag also get a palette of their own.
                            if (!tag.equals("eye_shadow") && !tag.equals("lipstick")) {
                                // The palette guid is the color's own guid attribute when it has
                                // one, and otherwise the color group id made for it.
                                String paletteGuid = !TextUtils.isEmpty(item.getGuid()) ? item.getGuid() : item.getColorGroupId();
                                // The counter goes up before the database check, so a palette that
                                // is skipped still uses a number; if the second of three is
                                // already stored, the others get orders 1 and 3.
                                order++;
                                boolean isDownload = sourceType == UIDataType.SourceType.DOWNLOAD;
                                Palette palette = new Palette(paletteGuid, item.getColorGroupId(), 1, "", "", sourceType.name(), version, order, isDownload, "", tag, "", "");
                                // A palette already in the database is added again only when the
                                // source is SKU.
                                if (!FunCamDatabase.getPaletteDao().contains(palette.getGuid()) || sourceType == UIDataType.SourceType.SKU) {
                                    ret.palettes.add(palette);
                                    String patternGuid = colorElement.getAttribute("pattern_guid");
                                    if (!TextUtils.isEmpty(patternGuid)) {
                                        // A color with a pattern_guid links that pattern to its
                                        // new palette, keeping the raw intensity string.
                                        output.data.patternPalettes.add(new PatternPalette(patternGuid, palette.getGuid(), source.sourceType.name(), 1, intensityStr, "", ""));
                                    }
                                }
                            }
                        }

                        for (int j = 0; j < levelColorsArray.getLength(); ++j) {
                            Node levelColorNode = levelColorsArray.item(j);
                            Element levelColorElement = (Element) levelColorNode;
                            // Only the first two arguments of createItemFromNode are computed
                            // here: a fresh group id and the intensity.
                            int intensity = FunCamEffects.toInt(((Element) levelColorNode).getAttribute("intensity"));
                            ColorItem item = createItemFromNode(FunCamEffects.newGuid(), intensity, levelColorNode, tag);
                            String patternGuid = levelColorElement.getAttribute("pattern_guid");
                            String paletteGuid = !TextUtils.isEmpty(item.getGuid()) ? item.getGuid() : item.getColorGroupId();
                            order++;
                            boolean isDownload = sourceType == UIDataType.SourceType.DOWNLOAD;
                            Palette palette = new Palette(paletteGuid, item.getColorGroupId(), 1, "", "", sourceType.name(), version, order, isDownload, "", tag, "", "");
                            // Unlike plain colors, a level color's item is stored only together
                            // with its palette, so an already stored palette leaves out both.
                            if (!FunCamDatabase.getPaletteDao().contains(palette.getGuid()) || sourceType == UIDataType.SourceType.SKU) {
                                ret.colorItems.add(item);
                                ret.palettes.add(palette);
                                if (!TextUtils.isEmpty(patternGuid)) {
                                    output.data.patternPalettes.add(new PatternPalette(patternGuid, palette.getGuid(), source.sourceType.name(), 1, Integer.valueOf(intensity).toString(), "", ""));
                                }
                            }
                        }
                    }
                    else if (node.getNodeName().equals("palettes")) {
                        // Each palette element becomes one palette record with its color items,
                        // style links and pattern links.
                        NodeList paletteNodes = ((Element) node).getElementsByTagName("palette");
                        for (int i = 0; i < paletteNodes.getLength(); ++i) {
                            Element paletteElement = (Element) (paletteNodes.item(i));

                            NodeList paletteNames = paletteElement.getElementsByTagName("name");
                            NodeList colorsNode = paletteElement.getElementsByTagName("colors");
                            NodeList colorArray2 = paletteElement.getElementsByTagName("color_is_shimmers");
                            NodeList shineIntensity = paletteElement.getElementsByTagName("shimmer_intensity");
                            NodeList patternsNode = paletteElement.getElementsByTagName("patterns");
                            NodeList stylesNode = paletteElement.getElementsByTagName("styles");

                            String paletteGuid2 = paletteElement.getAttribute("guid");
                            // A palette guid already in the database is skipped unless the source
                            // is SKU.
                            if (FunCamDatabase.getPaletteDao().contains(paletteGuid2) && sourceType != UIDataType.SourceType.SKU)
                                continue;

                            // One color group id is shared by all color items of this palette and
                            // stored on the palette record.
                            String colorGroupId = FunCamEffects.newGuid();
                            int colorCount = 0;

                            // engine colors corresponding to the palette's colors
                            List<String> engineColorList = null;
                            // Engine colors are searched at any depth in the palette and matched
                            // to colors by index, like in the colors section.
                            NodeList engineColors = paletteElement.getElementsByTagName("engine_colors");
                            if (engineColors.getLength() > 0) {
                                engineColorList = new ArrayList<>();

                                NodeList engineColorArray = ((Element) engineColors.item(0)).getElementsByTagName("engine_color");
                                for (int j = 0; j < engineColorArray.getLength(); ++j) {
                                    Node engineColorNode = engineColorArray.item(j);
                                    engineColorList.add(engineColorNode.getTextContent().trim());
                                    Log.trace("TemplateParser", "engine color string=" + engineColorNode.getTextContent().trim());
                                }
                            }

                            if (colorsNode.getLength() > 0) {
                                Element colorsElement = (Element) colorsNode.item(0);
                                NodeList colorArray = colorsElement.getElementsByTagName("color");
                                NodeList levelColorsArray2 = colorsElement.getElementsByTagName("level_color");
                                // The palette size is the larger of the two color counts; for
                                // example 4 color elements and 0 level colors give 4.
                                colorCount = Math.max(colorArray.getLength(), levelColorsArray2.getLength());

                                String intensitiesCsv = paletteElement.getAttribute("color_intensities");
                                // Intensities are read by position; a position past the list gives
                                // -1, and a non-numeric entry makes Integer.parseInt throw
                                // NumberFormatException.
                                String[] colorIntensities = intensitiesCsv.isEmpty() ? new String[0] : intensitiesCsv.split(",");

                                String shinesCsv = paletteElement.getAttribute("shine_intensities");
                                String[] shineIntensities = shinesCsv.isEmpty() ? new String[0] : shinesCsv.split(",");

                                // The hair dye mode is handed to createItem as its engine type
                                // argument.
                                String hairDyeMode = paletteElement.getAttribute("hair_dye_mode");

                                NodeList isShimmerArray;
                                if (colorArray2.getLength() > 0) {
                                    isShimmerArray = ((Element) colorArray2.item(0)).getElementsByTagName("color_is_shimmer");
                                    if (isShimmerArray != null) {
                                        int shimmerCount = isShimmerArray.getLength();
                                        // A shimmer list of a different length is only logged;
                                        // colors past its end get whatever FunCamEffects.isShimmer
                                        // returns for that index.
                                        if (shimmerCount != 0 && colorCount != shimmerCount) {
                                            Log.d("TemplateParser", "parse() warning. colorCount(" +
                                                    colorCount +
                                                    ") != isShimmerCount(" +
                                                    shimmerCount +
                                                    ") (paletteGuid=" + paletteGuid2 + ")");
                                        }
                                    }
                                } else {
                                    isShimmerArray = null;
                                }

                                for (int j = 0; j < colorArray.getLength(); ++j) {
                                    boolean isShimmer = FunCamEffects.isShimmer(isShimmerArray, j);
                                    // Two shine values are collected: one from the
                                    // shimmer_intensity elements and one from the
                                    // shine_intensities attribute list.
                                    int shineIntensity2 = FunCamEffects.shimmerIntensity(shineIntensity, j);
                                    Node colorNode = colorArray.item(j);
                                    int intensity = j < colorIntensities.length ? Integer.parseInt(colorIntensities[j]) : -1;
                                    int shine = j < shineIntensities.length ? Integer.parseInt(shineIntensities[j]) : -1;
                                    String engineColor = engineColorList != null && engineColorList.size() > j ? engineColorList.get(j) : null;

                                    ColorItem item = createItem(colorGroupId, colorNode, intensity, isShimmer, shineIntensity2, shine, tag, engineColor, hairDyeMode, defColorStr, sourceType.name());
                                    // Palette colors go into paletteColorItems, not colorItems;
                                    // lookupEngineColor later searches this list by color group
                                    // id.
                                    ret.paletteColorItems.add(item);
                                }

                                // Level colors join the same color group, after the plain colors.
                                for (int j = 0; j < levelColorsArray2.getLength(); ++j) {
                                    Node levelColorNode = levelColorsArray2.item(j);
                                    ColorItem item = createItemFromNode(colorGroupId,
                                            FunCamEffects.toInt(((Element) levelColorNode).getAttribute("intensity")), levelColorNode, tag);
                                    ret.paletteColorItems.add(item);
                                }
                            }

                            if (stylesNode.getLength() > 0) {
                                NodeList st = ((Element) (stylesNode.item(0))).getElementsByTagName("style_guid");
                                for (int j = 0; j < st.getLength(); j++) {
                                    NamedNodeMap attr = st.item(j).getAttributes();

                                    // Both attributes must be present and numeric; if one is
                                    // missing, getNamedItem returns null and getNodeValue throws a
                                    // NullPointerException.
                                    String innerRatio = attr.getNamedItem("inner_ratio").getNodeValue();
                                    String featherStrength = attr.getNamedItem("feather_strength").getNodeValue();

                                    int innerRatioValue = Integer.parseInt(innerRatio);
                                    int featherStrengthValue = Integer.parseInt(featherStrength);
                                    // Every palette style gets the fixed value 100 for rotation.
                                    int rotation = Integer.parseInt("100");

                                    String rid2 = ((Element) (st.item(j))).getTextContent().trim();

                                    PaletteStyle stData = new PaletteStyle(paletteGuid2, rid2, innerRatioValue, featherStrengthValue, rotation);
                                    ret.paletteStyles.add(stData);
                                }
                            }

                            if (patternsNode.getLength() > 0) {
                                NodeList pt = ((Element) (patternsNode.item(0))).getElementsByTagName("pattern_guid");
                                for (int j = 0; j < pt.getLength(); j++) {
                                    Element element = (Element) (pt.item(j));
                                    String ptData = element.getTextContent().trim();
                                    String csv = element.getAttribute("color_intensities");
                                    String hiddenIntensity = element.getAttribute("hidden_intensity");
                                    // Each pattern link takes the palette's color count as its
                                    // shade count, together with the pattern's own intensity list
                                    // and hidden intensity.
                                    ret.patternPalettes.add(new PatternPalette(ptData, paletteGuid2, sourceType.name(), colorCount, csv, "", hiddenIntensity));
                                }
                            }

                            String paletteName = FunCamEffects.localizedNames(paletteNames).toString();
                            // The thumbnail is joined to the folder even when the attribute is
                            // empty.
                            String thumbnail = this.pathPrefix + paletteElement.getAttribute("thumbnail");
                            // Palettes from this section use the same order counter as the
                            // palettes from the colors section of this tag.
                            order++;
                            boolean isDownload = sourceType == UIDataType.SourceType.DOWNLOAD;
                            ret.palettes.add(new Palette(paletteGuid2, colorGroupId, colorCount, paletteName, thumbnail, sourceType.name(), version, order, isDownload, "", tag, "", ""));
                        }
                    }
                    else if (node.getNodeName().equals("styles")) {
                        NodeList styleNodes = ((Element) node).getElementsByTagName("style");
                        for (int i = 0; i < styleNodes.getLength(); ++i) {
                            Element styleElement = (Element) styleNodes.item(i);
                            String styleGuid = styleElement.getAttribute("guid");
                            String innerRatio = styleElement.getAttribute("inner_ratio");
                            String featherStrength = styleElement.getAttribute("feather_strength");
                            // Section styles are stored with their inner ratio and feather
                            // strength as raw strings, without parsing them.
                            ret.styles.add(new Style(styleGuid, "", innerRatio, featherStrength, "", "", ""));
                        }
                    }
                }
            }

            // Preset elements are found at any depth under makeup. Each becomes one look, with one
            // look effect per effect element that is read.
            NodeList presetNodes = makeupNode.getElementsByTagName("preset");
            for (int i = 0; i < presetNodes.getLength(); ++i) {
                Element preset = (Element) presetNodes.item(i);

                NodeList effectNodes = preset.getElementsByTagName("effect");
                NodeList presetNames = preset.getElementsByTagName("name");
                NodeList lookCategoryNodes = preset.getElementsByTagName("look_category");
                NodeList descriptionNodes = preset.getElementsByTagName("description");
                String presetGuid = preset.getAttribute("guid");
                // The preset thumbnail goes through thumbnailPath with the version and is joined
                // to the folder when the look is built.
                String thumbnail = FunCamEffects.thumbnailPath(preset.getAttribute("thumbnail"), version);
                String previewImage = preset.getAttribute("preview_image");
                String supportedMode = preset.getAttribute("supported_mode");
                String lookType = preset.getAttribute("look_type");
                String presetName = FunCamEffects.localizedNames(presetNames).toString();
                String presetDescription = FunCamEffects.localizedDescriptions(descriptionNodes).toString();

                // Every look_category becomes one LookCategory, named by its default-locale text,
                // plus one translation for each locale it gives.
                for (int j = 0; j < lookCategoryNodes.getLength(); ++j) {
                    Map<UIDataType.LocaleEnum, String> loc_text = FunCamEffects.localizedTexts(lookCategoryNodes.item(j));
                    for (Iterator<UIDataType.LocaleEnum> iter = loc_text.keySet().iterator(); iter.hasNext(); ) {
                        UIDataType.LocaleEnum localeKey = iter.next();
                        // Each translation pairs the default-locale text with its localized text
                        // for that locale, so the default locale also gets an entry.
                        ret.translations.add(new Translation(localeKey.name(), loc_text.get(UIDataType.LocaleEnum.def), loc_text.get(localeKey)));
                    }
                    ret.lookCategories.add(new LookCategory(presetGuid, lookType, loc_text.get(UIDataType.LocaleEnum.def), null, null, null, null));
                }

                for (int j = 0; j < effectNodes.getLength(); ++j) {
                    boolean allMasksExist = true;
                    Element effect = (Element) effectNodes.item(j);
                    NodeList effectNames = effect.getElementsByTagName("name");
                    List<Mask> masks = new ArrayList<>();
                    List<TattooMask> V2Files = new ArrayList<>();
                    // A fresh effect id and color group id for each effect keep its color items
                    // and any palette apart from those of the other effects.
                    String effectGuid = FunCamEffects.newGuid();
                    String colorGroupId = FunCamEffects.newGuid();
                    // Effect order is the 1-based position of the effect in the preset, kept as a
                    // string.
                    String effectOrder = String.valueOf(j + 1);
                    UIDataType.LipstickProfile lipstickProfile = UIDataType.LipstickProfile.defaultProfile();
                    JSONObject groupAttributeData = new JSONObject();

                    NodeList patternGuidNodes = effect.getElementsByTagName("pattern_guid");
                    // Read from the preset, not from the effect, so every pattern group made by
                    // this preset takes the preset's name.
                    NodeList presetNameNodes = preset.getElementsByTagName("name");
                    NodeList paletteGuidNodes = effect.getElementsByTagName("palette_guid");
                    NodeList patternThumbnailNodes = effect.getElementsByTagName("pattern_thumbnail");
                    NodeList effectTypeNodes = effect.getElementsByTagName("effect_type");
                    NodeList patternMaskNodes = effect.getElementsByTagName("pattern_mask");
                    NodeList tattooMaskNodes = effect.getElementsByTagName("tattoo_mask");
                    NodeList colorNodes = effect.getElementsByTagName("color");
                    NodeList colorIntensityNodes = effect.getElementsByTagName("color_intensity");
                    NodeList isShimmerNodes = effect.getElementsByTagName("color_is_shimmer");
                    NodeList shimmerIntensityNodes = effect.getElementsByTagName("shimmer_intensity");
                    NodeList intensityNodes = effect.getElementsByTagName("intensity");
                    NodeList hiddenIntensityNodes = effect.getElementsByTagName("hidden_intensity");
                    NodeList radiusNodes = effect.getElementsByTagName("radius");
                    NodeList lipstickProfileNodes = effect.getElementsByTagName("lipstick_profile");
                    NodeList levelColorNodes = effect.getElementsByTagName("level_color");
                    NodeList featherStrengthNodes = effect.getElementsByTagName("feather_strength");
                    NodeList innerRatioNodes = effect.getElementsByTagName("inner_ratio");

                    // For each of these single values only the first element's trimmed text is
                    // used; a missing element gives null, or "" for the intensity values.
                    String patternThumbnail;
                    if (patternThumbnailNodes.getLength() > 0) {
                        patternThumbnail = patternThumbnailNodes.item(0).getTextContent().trim();
                    } else {
                        patternThumbnail = null;
                    }
                    String patternName = presetNameNodes.getLength() > 0
                            ? FunCamEffects.localizedNames(presetNameNodes).toString() : null;
                    String patternGuid;
                    if (patternGuidNodes.getLength() > 0) {
                        patternGuid = patternGuidNodes.item(0).getTextContent().trim();
                    } else {
                        patternGuid = null;
                    }
                    String paletteGuid;
                    if (paletteGuidNodes.getLength() > 0) {
                        paletteGuid = paletteGuidNodes.item(0).getTextContent().trim();
                    } else {
                        paletteGuid = null;
                    }
                    String effectType;
                    if (effectTypeNodes.getLength() > 0) {
                        effectType = effectTypeNodes.item(0).getTextContent().trim();
                    } else {
                        effectType = null;
                    }
                    String intensity = intensityNodes.getLength() > 0
                            ? intensityNodes.item(0).getTextContent().trim() : "";
                    String hiddenIntensity = hiddenIntensityNodes.getLength() > 0
                            ? hiddenIntensityNodes.item(0).getTextContent().trim() : "";
                    String radius = radiusNodes.getLength() > 0
                            ? radiusNodes.item(0).getTextContent().trim() : "";

                    // Masks of an effect are tied to its pattern guid, which is null when the
                    // effect has no pattern_guid; any missing mask file clears the flag.
                    for (int k = 0; k < patternMaskNodes.getLength() && allMasksExist; k++) {
                        NodeList maskNodes = ((Element) patternMaskNodes.item(k)).getElementsByTagName("mask");
                        for (int m = 0; m < maskNodes.getLength(); m++) {
                            Element e = (Element) (maskNodes.item(m));
                            String maskPath = this.pathPrefix + e.getAttribute("src");
                            String obbPath = withPathPrefix(e.getAttribute("obb_path"));
                            String occluderPath = withPathPrefix(e.getAttribute("occluder_path"));

                            JSONObject attributeData = new JSONObject();
                            try {
                                attributeData.put("position", e.getAttribute("position"));
                                attributeData.put("eyeleft", e.getAttribute("eyeleft"));
                                attributeData.put("eyetop", e.getAttribute("eyetop"));
                                attributeData.put("eyeright", e.getAttribute("eyeright"));
                                attributeData.put("eyebottom", e.getAttribute("eyebottom"));
                            } catch (JSONException exc) {
                                // should not happen
                            }

                            if (FunCamEffects.fileExists(maskPath)) {
                                masks.add(new Mask(patternGuid, String.valueOf(m + 1), maskPath, attributeData.toString(), "", "", obbPath, occluderPath));
                            } else {
                                allMasksExist = false;
                                break;
                            }
                        }
                    }

                    for (int k = 0; k < tattooMaskNodes.getLength() && allMasksExist; k++) {
                        NodeList maskNodes = ((Element) tattooMaskNodes.item(k)).getElementsByTagName("mask");
                        for (int m = 0; m < maskNodes.getLength(); m++) {
                            Element e = (Element) (maskNodes.item(m));
                            String maskPath = this.pathPrefix + e.getAttribute("src");

                            JSONObject attributeData = new JSONObject();
                            try {
                                attributeData.put("position", e.getAttribute("position"));
                                attributeData.put("eyeleft", e.getAttribute("eyeleft"));
                                attributeData.put("eyetop", e.getAttribute("eyetop"));
                                attributeData.put("eyeright", e.getAttribute("eyeright"));
                                attributeData.put("eyebottom", e.getAttribute("eyebottom"));
                            } catch (JSONException exc) {
                                // should not happen
                            }

                            if (FunCamEffects.fileExists(maskPath)) {
                                V2Files.add(new TattooMask(patternGuid, String.valueOf(m + 1), maskPath, attributeData.toString(), "", ""));
                            } else {
                                allMasksExist = false;
                                break;
                            }
                        }
                    }

                    // a missing mask file stops reading the remaining effects of this preset
                    if (!allMasksExist)
                        break;

                    // Logged only when there are more shimmer flags than colors; the message
                    // always prints a color count of 0.
                    if (isShimmerNodes.getLength() != 0 && isShimmerNodes.getLength() > colorNodes.getLength()) {
                        Log.d("TemplateParser", "parse() warning. colorCount(0) != isShimmerCount("
                                + isShimmerNodes.getLength()
                                + ") (presetGUID=" + presetGuid + ")");
                    }

                    boolean createPalette;
                    int colorCount;
                    String colorCountStr;
                    if (colorNodes.getLength() > 0) {
                        colorCount = colorNodes.getLength();
                        colorCountStr = String.valueOf(colorCount);
                        // Engine colors come first from the effect's engine_color elements by
                        // index, without trimming; an empty or missing one is looked up through
                        // lookupEngineColor.
                        NodeList engineColorNodes = effect.getElementsByTagName("engine_color");
                        String colorString = null;
                        for (int k = 0; k < colorNodes.getLength(); k++) {
                            int colorIntensity;
                            if (colorIntensityNodes.getLength() > k) {
                                // Color intensities are matched by index; a missing one gives -1
                                // and non-numeric text throws NumberFormatException.
                                colorIntensity = Integer.parseInt(colorIntensityNodes.item(k).getTextContent().trim());
                            } else {
                                colorIntensity = -1;
                            }
                            boolean isShimmer = FunCamEffects.isShimmer(isShimmerNodes, k);
                            int shimmerIntensity = FunCamEffects.shimmerIntensity(shimmerIntensityNodes, k);
                            String engineColor;
                            if (engineColorNodes.getLength() > k) {
                                engineColor = engineColorNodes.item(k).getTextContent();
                            } else {
                                engineColor = "";
                            }
                            if (engineColor.isEmpty()) {
                                engineColor = lookupEngineColor(paletteGuid, effectType, k);
                            }
                            ColorItem item = createItem(colorGroupId, colorNodes.item(k), colorIntensity, isShimmer, shimmerIntensity, -1, effectType, engineColor, null, defColorStr, sourceType.name());
                            if (colorString == null) {
                                colorString = item.getColor();
                            } else {
                                colorString = colorString + "," + item.getColor();
                            }
                            // A color with a guid attribute replaces the effect's palette guid, so
                            // the last non-empty guid among the colors decides which palette the
                            // effect uses.
                            if (!item.getGuid().isEmpty()) {
                                paletteGuid = item.getGuid();
                            }
                            // Effect colors go into paletteColorItems under the effect's color
                            // group id, so lookupEngineColor can find them by index for later
                            // effects.
                            ret.paletteColorItems.add(item);
                        }
                        // A palette is made only if the guid is neither among the palettes already
                        // parsed from this template nor known to FunCamEffects.isPaletteKnown.
                        createPalette = !hasPalette(paletteGuid) && !FunCamEffects.isPaletteKnown(paletteGuid);
                    } else {
                        createPalette = false;
                        colorCount = 0;
                        colorCountStr = null;
                    }

                    // Level colors override the count and palette decision made from plain colors.
                    // Their items go into colorItems instead of paletteColorItems, and only this
                    // branch reads the lipstick profile.
                    if (levelColorNodes.getLength() > 0) {
                        colorCount = levelColorNodes.getLength();
                        colorCountStr = String.valueOf(colorCount);
                        if (lipstickProfileNodes.getLength() > 0) {
                            UIDataType.LipstickProfile.LipstickType lipstickType = UIDataType.LipstickProfile.parseType(((Element) lipstickProfileNodes.item(0))
                                    .getAttribute("type"));
                            lipstickProfile = new UIDataType.LipstickProfile(lipstickType);
                        }
                        for (int k = 0; k < levelColorNodes.getLength(); k++) {
                            int colorIntensity;
                            if (colorIntensityNodes.getLength() > k) {
                                colorIntensity = Integer.parseInt(colorIntensityNodes.item(k).getTextContent().trim());
                            } else {
                                colorIntensity = -1;
                            }
                            ColorItem item = createItemFromNode(colorGroupId, colorIntensity, levelColorNodes.item(k), effectType);
                            if (!item.getGuid().isEmpty()) {
                                paletteGuid = item.getGuid();
                            }
                            ret.colorItems.add(item);
                        }
                        createPalette = !hasPalette(paletteGuid) && !FunCamEffects.isPaletteKnown(paletteGuid);
                    }

                    String styleGuid;
                    // A style is made only when both feather strength and inner ratio are given.
                    // It gets a fresh guid, a fixed rotation of 100, and a link to the effect's
                    // palette.
                    if (featherStrengthNodes.getLength() > 0 && innerRatioNodes.getLength() > 0) {
                        styleGuid = FunCamEffects.newGuid();
                        String featherStrength = featherStrengthNodes.item(0).getTextContent().trim();
                        String innerRatio = innerRatioNodes.item(0).getTextContent().trim();
                        ret.styles.add(new Style(styleGuid, "", innerRatio, featherStrength, "", "", ""));
                        // With no palette guid this falls back to the color group id, which is the
                        // same guid the palette block below assigns in that case.
                        String stylePaletteGuid = paletteGuid != null ? paletteGuid : colorGroupId;
                        ret.paletteStyles.add(new PaletteStyle(stylePaletteGuid, styleGuid,
                                FunCamEffects.toInt(innerRatio),
                                FunCamEffects.toInt(featherStrength),
                                FunCamEffects.toInt("100")));
                    } else {
                        styleGuid = null;
                    }

                    try {
                        groupAttributeData.put("lipstick_type", lipstickProfile.getLipstickType().name());
                    } catch (JSONException exc) {
                        // should not happen
                    }

                    // A pattern group is made only for effects with a pattern_guid. Effects
                    // without one still produce palettes and a look effect.
                    if (patternGuid != null) {
                        String thumbnailPath = patternThumbnail != null ? this.pathPrefix + patternThumbnail : null;
                        boolean isDownload = sourceType == UIDataType.SourceType.DOWNLOAD;
                        PatternGroup groupData = new PatternGroup(patternGuid, effectType, patternName, thumbnailPath,
                                sourceType.name(), UIDataType.SupportMode.EDIT.name(), version, isDownload,
                                "", groupAttributeData.toString(), "", "");
                        // At this point the flag can only be true, since a missing mask already
                        // broke the loop, so when a thumbnail is named its existence alone decides
                        // whether the group is stored.
                        if (patternThumbnail != null) {
                            allMasksExist = FunCamEffects.fileExists(thumbnailPath);
                        }
                        if (allMasksExist) {
                            for (Mask mask : masks) {
                                ret.masks.add(mask);
                            }
                            for (TattooMask V2File : V2Files) {
                                ret.tattooMasks.add(V2File);
                            }
                            ret.patternGroups.add(groupData);
                        }
                    }

                    // Palettes made from effects get order 0 and no thumbnail; without a palette
                    // guid the color group id serves as both guid and group, and the effect then
                    // refers to it.
                    if (createPalette) {
                        String effectName = FunCamEffects.localizedNames(effectNames).toString();
                        boolean isDownload = sourceType == UIDataType.SourceType.DOWNLOAD;
                        if (paletteGuid != null) {
                            ret.palettes.add(new Palette(paletteGuid, colorGroupId, colorCount, effectName, "", sourceType.name(), version, 0, isDownload, "", effectType, "", ""));
                        } else {
                            ret.palettes.add(new Palette(colorGroupId, colorGroupId, colorCount, effectName, "", sourceType.name(), version, 0, isDownload, "", effectType, "", ""));
                            paletteGuid = colorGroupId;
                        }
                    }

                    // Intensity, hidden intensity and radius go through FunCamEffects.toInt from
                    // their raw strings, which may be "".
                    LookEffect.Intensity intensityData = new LookEffect.Intensity.Builder()
                            .intensity(FunCamEffects.toInt(intensity)).hiddenIntensity(FunCamEffects.toInt(hiddenIntensity))
                            .radius(FunCamEffects.toInt(radius)).build();
                    LookEffect.PaletteInfo paletteInfo = new LookEffect.PaletteInfo.Builder()
                            .paletteGuid(paletteGuid).version(version).build();
                    // The look effect links preset, pattern, type, color group and count,
                    // intensity JSON, order, palette info and the optional style guid.
                    ret.lookEffects.add(new LookEffect.Builder(effectGuid, presetGuid, patternGuid, effectType)
                            .palette(colorGroupId, colorCountStr)
                            .intensity(intensityData.toJson().toString()).order(effectOrder)
                            .paletteInfo(paletteInfo.toJson().toString()).style(styleGuid).build());
                }

                // An empty supported mode falls back to EDIT; any other value is uppercased with
                // the English locale, so "live" becomes "LIVE".
                String lookSupportedMode = supportedMode.isEmpty()
                        ? UIDataType.SupportMode.EDIT.name()
                        : supportedMode.toUpperCase(Locale.ENGLISH);
                boolean isDownload = sourceType == UIDataType.SourceType.DOWNLOAD;
                // Thumbnail and preview image are joined to the folder even when empty, so a
                // missing preview image stores the bare folder path.
                ret.looks.add(new Look.Builder(presetGuid).version(version).name(presetName).description(presetDescription)
                        .thumbnail(this.pathPrefix + thumbnail).previewImage(this.pathPrefix + previewImage)
                        .sourceType(sourceType.name()).supportedMode(lookSupportedMode).downloaded(isDownload)
                        .extra("").build());
            }

            // Translation elements at any depth under makeup add one translation per locale, keyed
            // by the default-locale text.
            NodeList translationNodes = makeupNode.getElementsByTagName("Translation");
            for (int i = 0; i < translationNodes.getLength(); ++i) {
                Map<UIDataType.LocaleEnum, String> loc_text = FunCamEffects.localizedTexts(translationNodes.item(i));
                for (Iterator<UIDataType.LocaleEnum> iter = loc_text.keySet().iterator(); iter.hasNext(); ) {
                    UIDataType.LocaleEnum localeKey = iter.next();
                    ret.translations.add(new Translation(localeKey.name(), loc_text.get(UIDataType.LocaleEnum.def), loc_text.get(localeKey)));
                }
            }
        } catch (ParserConfigurationException e) {
            // Records appended before the failure stay in output.data next to the stored error.
            output.error = e;
        } catch (SAXException e) {
            output.error = e;
        } catch (IOException e) {
            output.error = e;
        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // A failure on close replaces any error stored by the catch blocks above.
                    output.error = e;
                }
            }

        }
	}
    
    
    /**
     * Builds a color item from a color element: the element's text, normalized, is the color and
     * its guid attribute is the item id. Shimmer flag, both shine values, the engine color and the
     * engine type are packed into the color value string. Callers pass a color group id as the
     * first argument.
     */
    protected ColorItem createItem(String paletteGuid, Node levelColorNode, int colorIntensity, boolean colorIsShimmer, int shineIntensity, int shineIntensity2, String type, String engineColor, String engineType, String defColorStr, String sourceType) {
        Element levelColorElement = (Element) (levelColorNode);

        String itemId = levelColorElement.getAttribute("guid");

        // The engine color may be null or "" here; how that is encoded is left to
        // UIDataType.ColorValue.Data.engineColor.
        String engineColorValue = UIDataType.ColorValue.Data.engineColor(engineColor);
        String colorValue = UIDataType.ColorValue.Data.of("", "", String.valueOf(colorIsShimmer), String.valueOf(shineIntensity), engineColorValue, String.valueOf(shineIntensity2), engineType).toString();

        return new ColorItem(paletteGuid, type, FunCamEffects.normalizeColor
                (levelColorElement.getTextContent ().trim ()), String.valueOf (colorIntensity),
                sourceType, colorValue, itemId, "");
    }
    
    /**
     * Builds a color item from a level color whose text packs numbers and an RGB value in hex; the
     * first argument is the color group id.
     */
    protected ColorItem createItemFromNode(String paletteGuid, int colorIntensity, Node levelColorNode, String type) {
        Element levelColorElement = (Element) (levelColorNode);

        String defColorStr = levelColorElement.getTextContent ().trim ();

        // expected layout: two hex intensity bytes followed by the RGB hex value
        if (defColorStr.length() != 12) {
            return new ColorItem(paletteGuid, type, "000000", String.valueOf(colorIntensity), source.sourceType.name(), UIDataType.ColorValue.Data.empty().toString(), "", "");
        }
        String itemId = levelColorElement.getAttribute("guid");
        // The last six characters are the RGB value, uppercased with the default locale. For
        // example "FF8000AABBCC" gives "AABBCC", with values 255 and 128 read from the first two
        // character pairs; characters four and five are not read.
        String rgb = defColorStr.substring (6).toUpperCase (Locale.getDefault ());
	    // Non-hex characters here make Integer.parseInt throw NumberFormatException, which parse()
	    // does not catch.
	    int r = Integer.parseInt(defColorStr.substring(0,2),16);
	    int g = Integer.parseInt(defColorStr.substring(2,4),16);
        // The two values read from the leading hex pairs become the first two arguments of
        // ColorValue.Data.ofLevel.
        return new ColorItem(paletteGuid, type, rgb, String.valueOf(colorIntensity), source.sourceType.name(), UIDataType.ColorValue.Data.ofLevel(r, g, false, 0, "", 0, "").toString(), itemId, "");
    }
    
    /**
     * Only the "wig" type returns an engine color; any other type returns "". It looks in the
     * palettes parsed so far from this template first and then in the database, takes the color at
     * the same index, and reads "engine_color" from that color's value JSON.
     */
    private String lookupEngineColor(String paletteGuid, String type, int colorIndex) {
        String engineColor = "";

        if ("wig".equals(type)) {
            List<ColorItem> items = Collections.emptyList();

            // palette parsed from this template
            Palette paletteGroup = findPalette(paletteGuid);
            if (paletteGroup != null) {
                // Palettes parsed here get their colors from paletteColorItems, so only colors
                // appended before this call can be found.
                items = listItemsByGuid(paletteGroup.getColorGroupId());
            } else {
                // palette already stored in the database
                Palette palette = FunCamDatabase.getPaletteDao().find(paletteGuid);
                if (palette != null) {
                    items = FunCamDatabase.getColorDao().listByColorGroupId(palette.getColorGroupId());
                }
            }
            // An index past the palette's color list gives no item, and the result stays "".
            ColorItem item = items.size() > colorIndex ? items.get(colorIndex) : null;

            String attrData = item != null ? item.getColorValue() : "";
            try {
                // A missing item leaves an empty string, which JSONObject rejects; that
                // JSONException is ignored and "" is returned.
                JSONObject jsonObject = new JSONObject(attrData);
                engineColor = jsonObject.optString("engine_color");
            } catch (JSONException e) {
            }
        }

        return engineColor;
    }
    
    /**
     * A linear scan of the palettes parsed so far; the first palette with an equal guid is
     * returned, or null when none matches.
     */
    private Palette findPalette(String paletteGuid) {
        for (Palette palette : output.data.palettes) {
            if (palette.getGuid().equals(paletteGuid)) {
                return palette;
            }
        }
        return null;
    }

    /**
     * Collects paletteColorItems with the given color group id in the order they were added, so
     * the index matches the color's position in its palette.
     */
    private List<ColorItem> listItemsByGuid(String paletteGroupGuid) {
        List<ColorItem> items = new ArrayList<>();
        for (ColorItem item : output.data.paletteColorItems) {
            if (item.getColorGroupId().equals(paletteGroupGuid)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Sees only palettes already appended to output.data, not those stored in the database.
     */
    private boolean hasPalette(String paletteGuid) {
        return findPalette(paletteGuid) != null;
    }

    /**
     * Joins a given relative path to the folder, so "a.obb" becomes the folder plus "a.obb"; an
     * empty or null path gives "" instead of the bare folder.
     */
    private String withPathPrefix( String relativePath )
    {
        return !TextUtils.isEmpty(relativePath) ? this.pathPrefix + relativePath : "";
    }
}
