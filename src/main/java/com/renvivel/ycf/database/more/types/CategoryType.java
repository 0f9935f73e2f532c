/*
 * Enumerates template categories, each holding the query key passed to its constructor. COLLAGES
 * and FRAMES override the file-name and JSON methods; every other constant keeps the defaults,
 * which return empty names and null trees. For those two, fromJson parses a tree, fills a TreeMap
 * from it and passes the map to the template category DAO before returning the tree, so each load
 * also writes categories. toJson goes the other way and gives null when the object is not that
 * constant's tree type.
 */
package com.renvivel.ycf.database.more.types;

import com.renvivel.model.Model;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.template.CollageFrameTemplate.FrameRef;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetCollageTreeResponse.CollageTree;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetFrameTreeResponse.FrameTree;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONObject;

public enum CategoryType
{
    COLLAGES("CollageTemplateFirstQuery")
    {
        @Override
        public String getStatusFileName()
        {
            return "collagestatus.txt";
        }

        @Override
        public String getTreeFileName()
        {
            return "collagetree.txt";
        }

        @Override
        public JSONObject toJson(final Object tree)
        {
            // Any other object, null included, fails instanceof and yields null rather than a
            // ClassCastException.
            if (tree instanceof CollageTree)
            {
                return ((CollageTree)tree).getJson();
            }
            else
            {
                return null;
            }
        }

        @Override
        public Object fromJson(final JSONObject json)
        {
            // Any Throwable from parsing, map filling or the DAO insert is logged and becomes a
            // null result, so callers must check for null.
            try
            {
                final CollageTree t = new CollageTree(json);
                final TreeMap<Long, ArrayList<FrameRef>> treemap = new TreeMap<>();
                // The map is filled by the tree, starting from -1L, and is handed to the DAO only
                // after filling is complete.
                t.fillCollageMap(treemap, -1L);
                MoreDatabaseProvider.getTemplateCategoryDao().insertCategories(treemap);
                return t;
            }
            catch (Throwable e)
            {
                Log.error("CategoryType", "create collage status from json failed.", e);
                return null;
            }

        }
    },
    EFFECTS("EffectTemplateFirstQuery"),
    FRAMES("FrameTemplateFirstQuery")
    {
        @Override
        public String getStatusFileName()
        {
            return "framestatus.txt";
        }

        @Override
        public String getTreeFileName()
        {
            return "frametree.txt";
        }

        @Override
        public JSONObject toJson(final Object tree)
        {
            if (tree instanceof FrameTree)
            {
                return Model.modelToJsonObject((FrameTree)tree);
            }
            else
            {
                return null;
            }
        }

        @Override
        public Object fromJson(final JSONObject json)
        {
            // Unlike COLLAGES, nothing here is caught, so a parse, fill or insert failure
            // propagates to the caller.
            final FrameTree t = Model.modelFromJsonObject(FrameTree.class, json);
            final TreeMap<Long, ArrayList<FrameRef>> treemap = new TreeMap<>();
            t.addFrameTids(treemap, -1L);
            MoreDatabaseProvider.getTemplateCategoryDao().insertCategories(treemap);
            return t;
        }
    },
    IMAGECHEFS("SceneTemplateFirstQuery"),
    /**
     * BUBBLETEXT and CUTOUT carry an empty query key.
     */
    BUBBLETEXT(""),
    CUTOUT(""),
    CUTOUTARTISTIC("CutoutArtisticTemplateFirstQuery"),
    CUTOUTFUN("CutoutFunTemplateFirstQuery"),
    FUN_STICKER_16TO9("fun_sticker_16to9"),
    NONE("none");

    private final String queryKey;

    private CategoryType(final String queryKey)
    {
        this.queryKey = queryKey;
    }

    public String getQueryKey()
    {
        return queryKey;
    }

    /**
     * These are the defaults for constants without a body: empty file names, and null from both
     * JSON conversions.
     */
    public String getStatusFileName()
    {
        return "";
    }

    public String getTreeFileName()
    {
        return "";
    }

    public JSONObject toJson(final Object tree)
    {
        return null;
    }

    public Object fromJson(final JSONObject json)
    {
        return null;
    }
}
