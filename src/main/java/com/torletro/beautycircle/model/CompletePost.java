package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A post together with its sub posts, sku info and the dynamic text items they share.
 */
public class CompletePost extends Model {
    public Post mainPost;

    public ArrayList<SubPost> subPosts;

    public List<DynamicTextTag> dyTxts;

    public Post.SkuInfo skuInfo;

    /**
     * Runs after parsing, so every post shares one map instance. When dyTxts is null or empty,
     * toMap returns null and each tags map is set to null.
     */
    @Override
    protected void onPostParse() {
        // Share the dynamic text map with the main post and all sub posts.
        Map<String, String> map = DynamicTextTag.toMap(dyTxts);
        // A post whose tags are null gets no map.
        if (mainPost != null && mainPost.tags != null)
            mainPost.tags.dynamicTextMap = map;
        if (subPosts != null) {
            for (SubPost subPost : subPosts) {
                if (subPost != null && subPost.tags != null)
                    subPost.tags.dynamicTextMap = map;
            }
        }
    }
}
