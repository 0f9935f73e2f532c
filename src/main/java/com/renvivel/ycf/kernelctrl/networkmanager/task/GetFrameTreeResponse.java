/*
 * Parses a frame tree reply and, when its status is OK, flattens it into a map from each frame
 * template id to every category reference that holds that frame. It then stores this map through
 * the template category DAO as part of construction. Top-level categories are recorded with
 * secretTsc as their parent id, and each subcategory with its parent's categoryId, through the
 * recursion in addFrameTids.
 */
package com.renvivel.ycf.kernelctrl.networkmanager.task;

import com.renvivel.model.Model;
import com.renvivel.ycf.MoreDatabaseProvider;
import com.renvivel.ycf.database.more.template.CollageFrameTemplate;
import com.renvivel.ycf.kernelctrl.networkmanager.NetworkManager;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * GetFrameTree Response
 * entity class for GetFrameTree API response
 */
public class GetFrameTreeResponse extends BaseResponse {
    private FrameTree tree;

    public GetFrameTreeResponse(String responseText, Long secretTsc) {
        super(responseText);
        if (status != NetworkManager.ResponseStatus.OK) {
            tree = null;
        } else {
            tree = Model.modelFromJsonString(FrameTree.class, this.mResponseText);
            // TreeMap keeps the template ids sorted; a frame listed in several categories collects
            // one FrameRef per category.
            TreeMap<Long, ArrayList<CollageFrameTemplate.FrameRef>> tids = new TreeMap<>();
            tree.addFrameTids(tids, secretTsc);
            MoreDatabaseProvider.getTemplateCategoryDao().insertCategories(tids);
        }
    }

    public FrameTree getFrameTree() {
        return tree;
    }

    public static class FrameTree extends Model {
        public String status;
        public ArrayList<FrameCategory> frameTree;

        public FrameTree() {
            frameTree = new ArrayList<>();
        }

        /**
         * A null frameRootId adds nothing, which leaves the map empty for insertCategories.
         */
        public void addFrameTids(TreeMap<Long, ArrayList<CollageFrameTemplate.FrameRef>> result, Long frameRootId) {
            if (result != null && frameRootId != null) {
                for (FrameCategory frameCategory : frameTree) {
                    if (frameCategory != null) {
                        frameCategory.addFrameTids(result, frameRootId);
                    }
                }
            }
        }
    }

    public static class FrameCategory extends Model {
        public Long categoryId;
        public Long lastModified;
        public ArrayList<Frame> frames;
        public ArrayList<FrameCategory> subCategoryList;

        /**
         * Example: category 10 under root R holding tid 5, with subcategory 20 also holding tid 5,
         * maps 5 to the refs (10, R) and (20, 10). Null frames, frames without a tid and null
         * subcategories are skipped; if categoryId is null, the subcategories receive a null
         * parent and so add nothing.
         */
        protected void addFrameTids(TreeMap<Long, ArrayList<CollageFrameTemplate.FrameRef>> result, Long frameRootId) {
            if (result != null && frameRootId != null) {
                for (Frame frame : frames != null ? frames : new ArrayList<Frame>()) {
                    if (frame != null) {
                        if (frame.tid != null) {
                            long tid = frame.tid;
                            ArrayList<CollageFrameTemplate.FrameRef> c = result.get(tid);
                            if (c == null) {
                                c = new ArrayList<>();
                                result.put(tid, c);
                            }
                            c.add(new CollageFrameTemplate.FrameRef(categoryId, frameRootId));
                        }
                    }
                }

                for (FrameCategory frameCategory : subCategoryList != null ? subCategoryList : new ArrayList<FrameCategory>()) {
                    if (frameCategory != null) {
                        frameCategory.addFrameTids(result, categoryId);
                    }
                }
            }
        }
    }

    public static class Frame extends Model {
        public Long tid;
        public Long lastModified;
    }
}
