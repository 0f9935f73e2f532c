/*
 * Turns a parsed property-list catalog into a sorted list of Template objects. The constructor
 * hands the XML parser to PlistParser and keeps the parsed map and a base path. Both loaders then
 * walk the "cataloginfo" list, whose map entries pair a category key with a list of template
 * names, and build one Template per name, taking its text and attributes from the "templateinfo"
 * map. loadTemplates loads drawables through a Context and can drop premium entries.
 * loadTemplatesWithPath loads thumbnails from a given image path and applies the catalog version
 * as a scale. Both sort their result with TemplateCategoryComparator.
 */
package com.torletro.roma.catalog;

import android.content.Context;

import com.torletro.roma.parser.PlistParser;
import com.torletro.roma.loader.DeviceChecker;
import com.torletro.roma.entity.Template;
import com.torletro.roma.util.BitmapUtils2;
import com.torletro.roma.util.TemplateCategoryComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

public class TemplateCatalog extends PlistParser
{

    private final static String TAG                 = TemplateCatalog.class.getSimpleName();

    /**
     * Result of getValues() at construction; loadTemplates treats null as nothing parsed and then
     * returns null.
     */
    private HashMap<String, Object> parsedData      = null;
    /**
     * Passed to every Template built here as its last constructor argument.
     */
    private String basePath                         = null;


    public TemplateCatalog(XmlPullParser parser, double version, String path)
    {
        super(parser);
        parsedData = getValues();
        setDefaultVersion(version);
        basePath = path;

    }

    /**
     * Builds one Template per name in every category list except the one under key "1", attaches
     * drawables from the given Context and attributes from "templateinfo", and returns them
     * sorted, or null when parsedData is null.
     */
    public ArrayList<Template> loadTemplates(Context context)
    {
        if (parsedData != null)
        {
            ArrayList<Template> templates;
            // The loop below iterates this list directly, so the catalog must contain a
            // "cataloginfo" entry; "templateinfo" and "premiumtemplates" are likewise read for
            // every name, so they must be present too.
            ArrayList<Object> catalogInfo = (ArrayList<Object>)values.get("cataloginfo");
            HashMap<String, String> templateInfo = (HashMap<String, String>)values.get("templateinfo");
            HashMap<String, String> premiumTemplates = (HashMap<String, String>)values.get("premiumtemplates");
            templates = new ArrayList<Template>();

            for (Object obj : catalogInfo)
            {
                if ((obj != null) && (obj instanceof HashMap<?, ?>)) // found a entry
                {
                    HashMap<String, Object> dict = (HashMap<String, Object>)obj;
                    for (String key : dict.keySet())
                    {
                        // Entries under the key "1" are never turned into templates.
                        if (key.contentEquals("1")) { continue; }
                        if (null != dict.get(key) && dict.get(key) instanceof ArrayList<?>)
                        {
                            ArrayList<String> value = (ArrayList<String>)dict.get(key);
                            for (int i = 0; i < value.size(); i++)
                            {
                                String templateName = value.get(i);
                                // Derives the drawable name, e.g. "Summer Sale-2" becomes
                                // "summer_sale_2".
                                String imageName = templateName.toLowerCase().replace(" ", "_").replace("-", "_");

                                // Template text is stored under "<name>|text"; a missing entry
                                // falls back to "%@" below.
                                String templateText = templateInfo.get(value.get(i).toString() + "|text");
                                Integer premiumId = null;
                                // Non-numeric category keys are replaced by "0"; because key is
                                // the loop variable, the replacement holds for the remaining names
                                // in the same list too, e.g. a key "extra" files every name under
                                // it as category "0".
                                try
                                {
                                    Integer.parseInt(key);
                                }
                                catch (Exception e)
                                {
                                    key = "0";
                                }

                                // A name listed in "premiumtemplates" gets that value parsed as
                                // its premium id; names not listed keep a null id.
                                String premiumIdStr = premiumTemplates.get(value.get(i).toString());
                                if (premiumIdStr != null)
                                {
                                    premiumId = new Integer(premiumIdStr);
                                }

                                if (DeviceChecker.enabled && premiumId != null)
                                {
                                    // Premium templates are skipped while the flag is set.
                                    continue;
                                }

                                if (templateText == null)
                                {
                                    templateText = "%@";
                                }
                                // The list index i is passed both as the template's position and
                                // as an offset added to BitmapUtils2.randomId().
                                templates.add(new Template(0, templateText, key,
                                		value.get(i).toString(), i, premiumId, BitmapUtils2.randomId() + i, basePath));

                                // Drawables and attributes go to the template just added, which is
                                // the last element of the list.
                                templates.get(templates.size() - 1).loadDrawables(context, imageName);
                                templates.get(templates.size() - 1).setAttributes(buildInfo(templateInfo, value.get(i).toString()));
                            }
                        }
                    }
                }
            }
            // Collections.sort is stable, so templates the comparator ranks equal keep the order
            // in which they were read.
            Collections.sort(templates, new TemplateCategoryComparator());
            return templates;
        }
        return null;
    }
    
    /**
     * Builds templates like loadTemplates but files all of them under subCatalog instead of the
     * map keys, never sets a premium id or drops premium names, loads thumbnails from imagePath,
     * and never returns null.
     */
    public ArrayList<Template> loadTemplatesWithPath(String subCatalog, String imagePath)
    {
        ArrayList<Template> templates = new ArrayList<Template>();

        // The catalog's "version" string, when present, is applied below as each template's
        // attribute scale.
        String version = (String)values.get("version");
        ArrayList<Object> catalogInfo = (ArrayList<Object>)values.get("cataloginfo");
        HashMap<String, String> templateInfo = (HashMap<String, String>)values.get("templateinfo");

        for (Object obj : catalogInfo)
        {
            if ((obj != null) && (obj instanceof HashMap<?, ?>)) // found a entry
            {
                HashMap<String, Object> dict = (HashMap<String, Object>)obj;
                for (String key : dict.keySet())
                {
                    if (key.contentEquals("1")) { continue; }
                    if (null != dict.get(key) && dict.get(key) instanceof ArrayList<?>)
                    {
                        ArrayList<String> value = (ArrayList<String>)dict.get(key);
                        for (int i = 0; i < value.size(); i++)
                        {
                            String imageName = value.get(i).toLowerCase().replace(" ", "_").replace("-", "_");

                            String templateText = templateInfo.get(value.get(i).toString() + "|text");
                            Integer premiumId = null;
                            try
                            {
                                // Once subCatalog has been replaced by "0", it stays "0" for the
                                // rest of the call.
                                Integer.parseInt(subCatalog);
                            }
                            catch (Exception e)
                            {
                                subCatalog = "0";
                            }

                            if (templateText == null)
                            {
                                templateText = "%@";
                            }

                            Template template = new Template(0, templateText, subCatalog,
                            		value.get(i).toString(), i, premiumId, BitmapUtils2.randomId() + i, basePath);

                            // Thumbnails are loaded by template name from imagePath before
                            // attributes are set.
                            template.loadThumbnails(imagePath, value.get(i).toString());

                            templates.add(template);
                            templates.get(templates.size() - 1).setAttributes(buildInfo(templateInfo, value.get(i).toString()));

                            if ( version != null )
                            {
                                templates.get(templates.size() - 1).getAttributes().setScale(version);
                            }

                            template.setImagePath(imagePath);
                        }
                    }
                }
            }
        }

        Collections.sort(templates, new TemplateCategoryComparator());

        return templates;
    }
}
