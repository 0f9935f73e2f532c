/*
 * Parses a collage-tree reply into nested categories and templates. On an OK status it also stores
 * a map from template id to frame references through the template category DAO. The constructor
 * passes the parsed JSON to CollageTree, which builds CollageCategory objects; each category in
 * turn builds its CollageTemplate entries and its sub-categories. fillCollageMap then walks that
 * tree to fill a TreeMap keyed by tid. An entry that fails to parse is kept as a null placeholder,
 * so lists in the tree may hold nulls and the walkers skip them.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.google.common.base.Joiner;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.template.CollageFrameTemplate.FrameRef;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCollageTreeResponse extends BaseResponse
{
    /**
     * Stays null when the status is not OK or when the no-argument constructor is used, so
     * getCollageTree can return null.
     */
    private CollageTree collageTree = null;

    public GetCollageTreeResponse() {}

    /**
     * versionId goes on to fillCollageMap. A missing "collageTree" array throws JSONException out
     * of this constructor before anything is written to the database.
     */
    public GetCollageTreeResponse(String content, Long versionId) throws JSONException
    {
        super(content);
        if (status != NetworkManager.ResponseStatus.OK) {
            collageTree = null;
            return;
        }
        collageTree = new CollageTree(mJson);
        // A TreeMap keeps its keys sorted, so the DAO receives the template ids in ascending
        // order.
        TreeMap<Long, ArrayList<FrameRef>> map = new TreeMap<Long, ArrayList<FrameRef>>();
        collageTree.fillCollageMap(map, versionId);
        // The database write happens here, during parsing, and only for an OK status. A failure in
        // the DAO call propagates out of the constructor.
        MoreDatabaseProvider.getTemplateCategoryDao().insertCategories(map);
    }

    public CollageTree getCollageTree()
    {
        return collageTree;
    }

    public static class CollageTree
    {
        /**
         * The whole reply object, kept only so getJson can return it.
         */
        JSONObject json;
        List<CollageCategory> categories;

        public CollageTree(JSONObject json) throws JSONException
        {
            this.json = json;
            JSONArray array = json.getJSONArray("collageTree");
            int len = array.length();
            categories = new ArrayList<CollageCategory>(len);
            for (int i = 0; i < len; i++) {
                CollageCategory collageCategory;
                // A category that throws is logged and stored as null, so later categories still
                // load and list positions keep matching the JSON array.
                try {
                    collageCategory = new CollageCategory(array.getJSONObject(i));
                } catch (Exception e) {
                    collageCategory = null;
                    Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Exception: ", e)));
                }
                categories.add(collageCategory);
            }
        }

        public List<CollageCategory> getCategories()
        {
            return categories;
        }

        public JSONObject getJson()
        {
            return json;
        }

        /**
         * Does nothing when either argument is null. Otherwise each non-null top-level category
         * adds its entries, with versionId passed unchanged.
         */
        public void fillCollageMap(TreeMap<Long, ArrayList<FrameRef>> map, Long versionId)
        {
            if (map == null || versionId == null)
                return;

            for (final CollageCategory category : categories) {
                if (category != null)
                    category.fillMap(map, versionId);
            }
        }
    }

    public static class CollageCategory
    {
        private long categoryId;
        private long lastModified;
        private List<CollageTemplate> collages;
        private List<CollageCategory> subCategories;

        /**
         * categoryId and lastModified arrive as strings and go through Long.parseLong. A
         * non-numeric value throws NumberFormatException, which the parent's catch turns into a
         * null entry.
         */
        public CollageCategory(JSONObject json) throws JSONException
        {
            this.categoryId = Long.parseLong(json.getString("categoryId"));
            this.lastModified = Long.parseLong(json.getString("lastModified"));
            // When "collages" or "subCategoryList" is absent, the matching list stays null.
            // fillMap treats a null list as empty, and the getters return it as null.
            if (json.has("collages")) {
                JSONArray array = json.getJSONArray("collages");
                int len = array.length();
                collages = new ArrayList<CollageTemplate>(len);
                for (int i = 0; i < len; i++) {
                    CollageTemplate collage;
                    try {
                        Log.debug("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("CollageTemplate", array.getJSONObject(i))));
                        collage = new CollageTemplate(array.getJSONObject(i));
                    } catch (Exception e) {
                        Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Exception: ", e)));
                        collage = null;
                    }
                    collages.add(collage);
                }
            }
            if (json.has("subCategoryList")) {
                JSONArray array = json.getJSONArray("subCategoryList");
                int len = array.length();
                subCategories = new ArrayList<CollageCategory>(len);
                for (int i = 0; i < len; i++) {
                    CollageCategory category;
                    try {
                        Log.debug("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("CollageCategory", array.getJSONObject(i))));
                        // This recursion builds the nested tree. A failing sub-category becomes
                        // null without failing this category.
                        category = new CollageCategory(array.getJSONObject(i));
                    } catch (Exception e) {
                        Log.error("BC_LOG", Joiner.on("").useForNull("null").join(Arrays.asList("Exception: ", e)));
                        category = null;
                    }
                    subCategories.add(category);
                }
            }
        }

        public long getCategoryId()
        {
            return categoryId;
        }

        public long getLastModified()
        {
            return lastModified;
        }

        public List<CollageTemplate> getCollages()
        {
            return collages;
        }

        public List<CollageCategory> getSubCategories()
        {
            return subCategories;
        }

        /**
         * For each non-null template, appends FrameRef(categoryId, versionId) to the list for its
         * tid and creates that list on first use. A tid that appears in several categories
         * therefore collects several refs.
         */
        protected void fillMap(TreeMap<Long, ArrayList<FrameRef>> map, Long versionId)
        {
            if (map == null || versionId == null)
                return;

            for (final CollageTemplate collage : collages != null ? collages : new ArrayList<CollageTemplate>()) {
                if (collage != null) {
                    long tid = collage.getTid();
                    ArrayList<FrameRef> currentList = map.get(tid);
                    if (currentList == null) {
                        currentList = new ArrayList<FrameRef>();
                        map.put(tid, currentList);
                    }

                    final FrameRef frameRef = new FrameRef(categoryId, versionId);
                    currentList.add(frameRef);
                }
            }

            for (final CollageCategory category : subCategories != null ? subCategories : new ArrayList<CollageCategory>()) {
                // Sub-categories receive this category's id in place of versionId. Example: a top
                // call with versionId 7 on category 100 holding tid 5 adds FrameRef(100, 7) under
                // key 5; its sub-category 200, also holding tid 5, adds FrameRef(200, 100) under
                // the same key.
                if (category != null)
                    category.fillMap(map, categoryId);
            }
        }
    }

    public static class CollageTemplate
    {
        private long tid;
        private long lastModified;
        private int frameNum;

        /**
         * All three fields are required. A missing or non-numeric value throws JSONException,
         * which CollageCategory catches and records as a null template.
         */
        public CollageTemplate(JSONObject json) throws JSONException
        {
            this.tid = json.getLong("tid");
            this.lastModified = json.getLong("lastModified");
            this.frameNum = json.getInt("frameNum");
        }

        public long getTid()
        {
            return tid;
        }

        public long getLastModified()
        {
            return lastModified;
        }

        public int getFrameNum()
        {
            return frameNum;
        }
    }
}
