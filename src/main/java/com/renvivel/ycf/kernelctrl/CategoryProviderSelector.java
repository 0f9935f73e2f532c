/*
 * Chooses a template-category provider by CategoryType and implements the frames and collages
 * providers behind it. The selector builds one provider per kind at construction, and getProvider
 * returns that same instance on every call, so state set through setData or updateStatus is shared
 * by all callers. Each real provider loads its status and tree through TemplateCategoryUtils when
 * created and answers lookups by breadth-first search over the tree. It copies per-category mode
 * and show-new flags, found by findStatusById, into the entries it returns. reset and clear pass
 * the tree and the status back to TemplateCategoryUtils.
 */
package com.renvivel.ycf.kernelctrl;

import com.renvivel.ycf.database.more.types.CategoryType;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetCollageTreeResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.GetFrameTreeResponse;
import com.renvivel.ycf.kernelctrl.networkmanager.task.TemplateCategoryStatus;
import com.renvivel.ycf.utility.TemplateCategoryUtils;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class CategoryProviderSelector {
    /**
     * Created eagerly in the constructor, so both real providers load their status and tree as
     * soon as a selector exists.
     */
    private final TemplateCategoryCache.CategoryCacheApi collagesProvider;
    private final TemplateCategoryCache.CategoryCacheApi framesProvider;
    private final TemplateCategoryCache.CategoryCacheApi emptyProvider;

    CategoryProviderSelector() {
        collagesProvider = new CollageCategoryProvider();
        framesProvider = new FrameCategoryProvider();
        emptyProvider = new EmptyCategoryProvider();
    }

    /**
     * A null categoryType throws NullPointerException from the enum switch; every value other than
     * FRAMES and COLLAGES gets the shared empty provider.
     */
    TemplateCategoryCache.CategoryCacheApi getProvider(CategoryType categoryType) {
        switch (categoryType) {
            case FRAMES:
                return framesProvider;
            case COLLAGES:
                return collagesProvider;
            default:
                return emptyProvider;
        }
    }

    /**
     * Breadth-first search of the status category tree for categoryId, returning the first match
     * or null; a null map gives null and null entries are skipped without expanding. Example: top
     * level {A id 1 with sub {C id 5}, B id 2}, searching 5: deque [A,B], A misses and queues C, B
     * misses, C matches. With duplicate ids the shallowest one, in the maps' iteration order,
     * wins.
     */
    private static TemplateCategoryStatus.Category findStatusById(long categoryId, Map<Long, TemplateCategoryStatus.Category> categories) {
        if (categories == null) return null;
        TemplateCategoryStatus.Category status = null;
        // A LinkedList copy of the values, so polling and appending never modify the caller's map.
        Deque<TemplateCategoryStatus.Category> statusDeque  = new LinkedList<>(categories.values());

        while (!statusDeque.isEmpty()) {
            status = statusDeque.pollFirst();
            if (status != null && status.getCategoryId() == categoryId) {
                return status;
            } else {
                Map<Long, TemplateCategoryStatus.Category> subCategories = status == null ? null : status.getSubCategories();
                if (subCategories != null && !subCategories.isEmpty()) {
                    statusDeque.addAll(subCategories.values());
                }
            }
        }
        return null;
    }

    /**
     * Fallback for other category types: reports version -1, ignores every write and returns null
     * from every lookup, whereas the real providers return empty lists from getItems and
     * getEntries.
     */
    private static final class EmptyCategoryProvider implements TemplateCategoryCache.CategoryCacheApi {
        @Override
        public long getVersion() {
            return -1;
        }

        @Override
        public void updateStatus(TemplateCategoryStatus status) {

        }

        @Override
        public void setData(Object tree) {

        }

        @Override
        public void clear() {

        }

        @Override
        public void reset() {

        }

        @Override
        public List<TemplateCategoryCache.CategoryEntry> getItems(long parentId) {
            return null;
        }

        @Override
        public TemplateCategoryCache.CategoryEntry getItem(long parentId) {
            return null;
        }

        @Override
        public List<TemplateCategoryCache.CategoryItem> getEntries(long itemId) {
            return null;
        }
    }

    // Frames
    private static final class FrameCategoryProvider implements TemplateCategoryCache.CategoryCacheApi {
        private static final CategoryType category = CategoryType.FRAMES;
        /**
         * Supplies lastModified for getVersion and the per-category mode and show-new flags copied
         * into entries; updateStatus replaces it wholesale.
         */
        private TemplateCategoryStatus status;
        /**
         * Tree searched by every lookup; setData replaces it and reset passes it to dumpTree.
         */
        private GetFrameTreeResponse.FrameTree frameTree;

        public FrameCategoryProvider() {
            // The cast assumes loadTree yields a FrameTree for FRAMES; any other non-null type
            // throws ClassCastException here and so fails the selector's constructor.
            status = TemplateCategoryUtils.loadStatus(category);
            frameTree = (GetFrameTreeResponse.FrameTree) TemplateCategoryUtils.loadTree(category);
        }

        @Override
        public long getVersion() {
            // -1 when no status is loaded, the same value the empty provider reports.
            return status == null ? -1 : status.getLastModified();
        }

        @Override
        public void updateStatus(TemplateCategoryStatus status) {
            this.status = status;
        }

        @Override
        public void clear() {
            // Only passes the current status to dumpStatus and skips a null status; nothing held
            // in memory is cleared.
            if (status != null) {
                TemplateCategoryUtils.dumpStatus(category, status);
            }
        }

        @Override
        public void setData(Object tree) {
            // The new tree is used by the next lookup; an argument that is not a FrameTree throws
            // ClassCastException.
            frameTree = (GetFrameTreeResponse.FrameTree) tree;
        }

        @Override
        public void reset() {
            TemplateCategoryUtils.dumpTree(category, frameTree);
        }

        @Override
        public List<TemplateCategoryCache.CategoryEntry> getItems(long parentId) {
            return buildCategoryList(parentId);
        }

        /**
         * Turns the children of parentId into entries with id and lastModified, plus mode and
         * dirty when the status tree holds a category with the same id; otherwise those two fields
         * keep whatever CategoryEntry starts them at. An unknown parent, or one without a child
         * list, yields an empty list. Example: parent 10 with children 11 and 12, status holding
         * only 12 in mode M with showNew true, gives [11 without status fields, 12 with mode M and
         * dirty true].
         */
        private List<TemplateCategoryCache.CategoryEntry> buildCategoryList(long parentId) {
            List<TemplateCategoryCache.CategoryEntry> result = new ArrayList<>();
            List<GetFrameTreeResponse.FrameCategory> subCategories = findSubCategories(parentId);

            if (subCategories != null) {
                for(GetFrameTreeResponse.FrameCategory item : subCategories) {
                    TemplateCategoryCache.CategoryEntry entry;
                    if (item != null) {
                        entry = new TemplateCategoryCache.CategoryEntry();
                        entry.itemId = item.categoryId;
                        entry.version = item.lastModified;

                        TemplateCategoryStatus.Category statusCategory = findStatusById(entry.itemId, status.getCategories());
                        if (statusCategory != null) {
                            entry.mode = statusCategory.getMode();
                            entry.dirty = statusCategory.isShowNew();
                        }
                        result.add(entry);
                    }
                }
            }
            return result;
        }

        /**
         * parentId -1 selects the top-level list itself; any other id is found breadth-first and
         * its subCategoryList returned, which may be null, and null also means no category has
         * that id.
         */
        private List<GetFrameTreeResponse.FrameCategory> findSubCategories(long parentId) {
            List<GetFrameTreeResponse.FrameCategory> subCategories = null;
            if (parentId != -1) {
                Deque<GetFrameTreeResponse.FrameCategory> frameDeque  = new LinkedList<>(frameTree.frameTree);
                GetFrameTreeResponse.FrameCategory cat;
                while (!frameDeque.isEmpty()) {
                    cat = frameDeque.pollFirst();
                    if (cat != null && cat.categoryId == parentId) {
                        subCategories = cat.subCategoryList;
                        break;
                    } else if (cat != null && cat.subCategoryList != null && !cat.subCategoryList.isEmpty()) {
                        frameDeque.addAll(cat.subCategoryList);
                    }
                }
            } else {
                subCategories = frameTree.frameTree;
            }
            return subCategories;
        }

        /**
         * Builds one entry exactly as buildCategoryList does, or returns null when no category has
         * itemId; -1 has no root meaning here.
         */
        @Override
        public TemplateCategoryCache.CategoryEntry getItem(long itemId) {
            TemplateCategoryCache.CategoryEntry result = null;
            GetFrameTreeResponse.FrameCategory cat = findCategory(itemId);
            if (cat != null) {
                result = new TemplateCategoryCache.CategoryEntry();
                result.itemId = cat.categoryId;
                result.version = cat.lastModified;
                TemplateCategoryStatus.Category statusCategory = findStatusById(result.itemId, status.getCategories());
                if (statusCategory != null) {
                    result.mode = statusCategory.getMode();
                    result.dirty = statusCategory.isShowNew();
                }
            }
            return result;
        }

        /**
         * Breadth-first over the whole tree, so the shallowest category with a matching id is
         * returned; null when none matches.
         */
        private GetFrameTreeResponse.FrameCategory findCategory(long itemId) {
            Deque<GetFrameTreeResponse.FrameCategory> frameDeque  = new LinkedList<>(frameTree.frameTree);
            GetFrameTreeResponse.FrameCategory result = null;
            GetFrameTreeResponse.FrameCategory cat;

            while (!frameDeque.isEmpty()) {
                cat = frameDeque.pollFirst();
                if (cat.categoryId == itemId) {
                    result = cat;
                    break;
                } else {
                    List<GetFrameTreeResponse.FrameCategory> subCategories = cat.subCategoryList;
                    if (subCategories != null && !subCategories.isEmpty()) {
                        frameDeque.addAll(subCategories);
                    }
                }
            }
            return result;
        }

        /**
         * Lists the frames of category itemId, each as an item whose startId is the frame tid and
         * whose endId is its lastModified. An unknown id, or a category without frames, gives an
         * empty list.
         */
        @Override
        public List<TemplateCategoryCache.CategoryItem> getEntries(long itemId) {
            List<TemplateCategoryCache.CategoryItem> result = new ArrayList<>();
            GetFrameTreeResponse.FrameCategory cat = findCategory(itemId);
            TemplateCategoryCache.CategoryItem item;

            if (cat != null) {
                List<GetFrameTreeResponse.Frame> entries = cat.frames;
                if (entries != null && !entries.isEmpty()) {
                    for(GetFrameTreeResponse.Frame entry : entries) {
                        if (entry != null) {
                            item = new TemplateCategoryCache.CategoryItem();
                            item.startId = entry.tid;
                            item.endId = entry.lastModified;
                            // Frames carry no count, so it stays 0; the collage provider fills it
                            // from the template's frame number.
                            item.count = 0;
                            result.add(item);
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Same contract and breadth-first search order as the frames provider, but over a CollageTree
     * read through getters.
     */
    private static final class CollageCategoryProvider implements TemplateCategoryCache.CategoryCacheApi {
        private static final CategoryType category = CategoryType.COLLAGES;
        private TemplateCategoryStatus status;
        private GetCollageTreeResponse.CollageTree collageRoot;

        public CollageCategoryProvider() {
            status = TemplateCategoryUtils.loadStatus(category);
            // The cast assumes loadTree yields a CollageTree for COLLAGES; another non-null type
            // throws ClassCastException.
            collageRoot = (GetCollageTreeResponse.CollageTree) TemplateCategoryUtils.loadTree(category);
        }

        @Override
        public long getVersion() {
            return status == null ? -1 : status.getLastModified();
        }

        @Override
        public void updateStatus(TemplateCategoryStatus status) {
            this.status = status;
        }

        @Override
        public void clear() {
            if (status != null) {
                TemplateCategoryUtils.dumpStatus(category, status);
            }
        }

        @Override
        public void setData(Object tree) {
            collageRoot = (GetCollageTreeResponse.CollageTree) tree;
        }

        @Override
        public void reset() {
            TemplateCategoryUtils.dumpTree(category, collageRoot);
        }

        @Override
        public List<TemplateCategoryCache.CategoryEntry> getItems(long parentId) {
            return buildCategoryList(parentId);
        }

        private List<TemplateCategoryCache.CategoryEntry> buildCategoryList(long parentId) {
            List<TemplateCategoryCache.CategoryEntry> result = new ArrayList<>();
            List<GetCollageTreeResponse.CollageCategory> subCategories = findSubCategories(parentId);

            if (subCategories != null) {
                for(GetCollageTreeResponse.CollageCategory item : subCategories) {
                    TemplateCategoryCache.CategoryEntry entry;
                    if (item != null) {
                        entry = new TemplateCategoryCache.CategoryEntry();
                        entry.itemId = item.getCategoryId();
                        entry.version = item.getLastModified();

                        TemplateCategoryStatus.Category statusCategory = findStatusById(entry.itemId, status.getCategories());
                        if (statusCategory != null) {
                            entry.mode = statusCategory.getMode();
                            entry.dirty = statusCategory.isShowNew();
                        }
                        result.add(entry);
                    }
                }
            }
            return result;
        }

        /**
         * Reads the root list once, treats -1 as meaning that list, and searches any other id
         * breadth-first, returning the match's subcategory list or null.
         */
        private List<GetCollageTreeResponse.CollageCategory> findSubCategories(long parentId) {
            List<GetCollageTreeResponse.CollageCategory> subCategories;
            List<GetCollageTreeResponse.CollageCategory> categoryList = collageRoot.getCategories();

            if (parentId != -1) {
                GetCollageTreeResponse.CollageCategory cat;
                Deque<GetCollageTreeResponse.CollageCategory> categoryListDeque  = new LinkedList<>(categoryList);

                subCategories = null;
                while (!categoryListDeque.isEmpty()) {
                    cat = categoryListDeque.pollFirst();
                    if (cat != null && cat.getCategoryId() == parentId) {
                        subCategories = cat.getSubCategories();
                        break;
                    } else {
                        // A null entry contributes no children, so the search simply moves on to
                        // the next queued category.
                        List<GetCollageTreeResponse.CollageCategory> temp = cat == null ? null : cat.getSubCategories();
                        if (temp != null && !temp.isEmpty()) {
                            categoryListDeque.addAll(temp);
                        }
                    }
                }
            } else {
                subCategories = categoryList;
            }
            return subCategories;
        }

        @Override
        public TemplateCategoryCache.CategoryEntry getItem(long itemId) {
            TemplateCategoryCache.CategoryEntry result = null;
            GetCollageTreeResponse.CollageCategory cat = findCategory(itemId);
            if (cat != null) {
                result = new TemplateCategoryCache.CategoryEntry();
                result.itemId = cat.getCategoryId();
                result.version = cat.getLastModified();
                TemplateCategoryStatus.Category statusCategory = findStatusById(result.itemId, status.getCategories());
                if (statusCategory != null) {
                    result.mode = statusCategory.getMode();
                    result.dirty = statusCategory.isShowNew();
                }
            }
            return result;
        }

        /**
         * Returns the shallowest category with a matching id in breadth-first order, or null.
         */
        private GetCollageTreeResponse.CollageCategory findCategory(long itemId) {
            List<GetCollageTreeResponse.CollageCategory> categoryList = collageRoot.getCategories();
            Deque<GetCollageTreeResponse.CollageCategory> categoryListDeque  = new LinkedList<>(categoryList);
            GetCollageTreeResponse.CollageCategory result = null;
            GetCollageTreeResponse.CollageCategory cat;

            while (!categoryListDeque.isEmpty()) {
                cat = categoryListDeque.pollFirst();
                if (cat.getCategoryId() == itemId) {
                    result = cat;
                    break;
                } else {
                    List<GetCollageTreeResponse.CollageCategory> subCategories = cat.getSubCategories();
                    if (subCategories != null && !subCategories.isEmpty()) {
                        categoryListDeque.addAll(subCategories);
                    }
                }
            }
            return result;
        }

        /**
         * Each non-null collage template becomes an item with its tid, lastModified and frame
         * number; an unknown id or a category without collages gives an empty list.
         */
        @Override
        public List<TemplateCategoryCache.CategoryItem> getEntries(long itemId) {
            List<TemplateCategoryCache.CategoryItem> result = new ArrayList<>();
            GetCollageTreeResponse.CollageCategory cat = findCategory(itemId);

            if (cat != null) {
                List<GetCollageTreeResponse.CollageTemplate> entries = cat.getCollages();
                if (entries != null && !entries.isEmpty()) {
                    GetCollageTreeResponse.CollageTemplate entry;
                    int n = entries.size();
                    TemplateCategoryCache.CategoryItem item;
                    for (int i = 0; i < n; i++) {
                        entry = entries.get(i);
                        if (entry != null) {
                            item = new TemplateCategoryCache.CategoryItem();
                            item.startId = entry.getTid();
                            item.endId = entry.getLastModified();
                            item.count = entry.getFrameNum();
                            result.add(item);
                        }
                    }
                }
            }
            return result;
        }
    }
}
