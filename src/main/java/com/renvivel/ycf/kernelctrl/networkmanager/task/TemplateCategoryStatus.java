/*
 * Eagerly parses a template category status JSON object in the constructor. It reads the top-level
 * lastModified, the categoryList of parent categories and the category array, storing each list in
 * a map keyed by id. Each Category parses its own subCategoryList recursively, so the whole tree
 * is built before the constructor returns. Every field is read with the throwing org.json getters,
 * so a missing or mistyped key aborts construction with JSONException.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateCategoryStatus {
    /**
     * The object passed in is kept and handed back by getJson as the same reference.
     */
    private JSONObject json;
    private long lastModified;
    private Map<Long, ParentCategory> parentCategories;
    private Map<Long, Category> categories;

    public TemplateCategoryStatus(JSONObject json) throws JSONException {
        this.json = json;
        lastModified = this.json.getLong("lastModified");

        JSONArray parentCategoriesArray = this.json.getJSONArray("categoryList");
        int numParentCategories = parentCategoriesArray.length();
        // Maps are presized to the array length; when two entries share an id, the later one
        // replaces the earlier one.
        parentCategories = new HashMap<>(numParentCategories);
        for (int i = 0; i < numParentCategories; ++i) {
            JSONObject parentCategoryObject = parentCategoriesArray.getJSONObject(i);
            ParentCategory parentCategory = new ParentCategory(parentCategoryObject);
            parentCategories.put(parentCategory.getParentCategoryId(), parentCategory);
        }

        JSONArray categoriesArray = this.json.getJSONArray("category");
        int numParentCategories_ = categoriesArray.length();
        categories = new HashMap<>(numParentCategories_);
        for (int i = 0; i < numParentCategories_; ++i) {
            JSONObject categoryObject = categoriesArray.getJSONObject(i);
            Category category = new Category(categoryObject);
            categories.put(category.getCategoryId(), category);
        }
    }

    public long getLastModified() {
        return lastModified;
    }

    public Map<Long, Category> getCategories() {
        return categories;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Non-static inner classes, so each instance keeps a reference to its enclosing status object.
     */
    public class ParentCategory {
        private long parentCategoryId;
        private long lastModified;

        public ParentCategory(JSONObject json) throws JSONException {
            parentCategoryId = json.getLong("parentCategoryId");
            lastModified = json.getLong("lastModified");
        }

        public long getParentCategoryId() {
            return parentCategoryId;
        }
    }

    public class Category {
        private long categoryId;
        private long lastModified;
        /**
         * Read with getInt; NewBadgeState widens it to long and treats 0 or less as absent,
         * falling back to the subcategories.
         */
        private int maxTid;
        private CategoryMode mode;
        private boolean showNew;
        private Map<Long, Category> subCategories;

        public Category(JSONObject json) throws JSONException {
            categoryId = json.getLong("categoryId");
            lastModified = json.getLong("lastModified");
            maxTid = json.getInt("maxTid");

            String categoryModeString = json.getString("mode");
            // Matching is exact and case-sensitive: "New" and "Top" map to their modes, and
            // anything else, including "new", becomes Normal.
            if (categoryModeString.equals("New")) {
                mode = CategoryMode.New;
            } else if (categoryModeString.equals("Top")) {
                mode = CategoryMode.Top;
            } else {
                mode = CategoryMode.Normal;
            }

            showNew = json.getBoolean("showNew");

            // subCategoryList is required even for leaf categories; an empty array yields an empty
            // map.
            JSONArray subCategoriesArray = json.getJSONArray("subCategoryList");
            int numSubCategories = subCategoriesArray.length();
            subCategories = new HashMap<>(numSubCategories);
            for (int i = 0; i < numSubCategories; ++i) {
                JSONObject subCategoryObject = subCategoriesArray.getJSONObject(i);
                Category category = new Category(subCategoryObject);
                subCategories.put(category.getCategoryId(), category);
            }
        }

        public long getCategoryId() {
            return categoryId;
        }

        public int getMaxTid() {
            return maxTid;
        }

        public CategoryMode getMode() {
            return mode;
        }

        public boolean isShowNew() {
            return showNew;
        }

        public Map<Long, Category> getSubCategories() {
            return subCategories;
        }
    }

    public enum CategoryMode {
        New,
        Top,
        Normal,
    }
}
