/*
 * Models one product comment with a rating, text, Creator and modification time. The nested result
 * wrapper holds a comment list, a nullable total and one extra comment.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class ProductComment extends Model {
    public long id;
    public float rating;
    public String comment;
    public Creator creator;
    public long lastModified;

    public static class ProductCommentResult extends Model {
        public ArrayList<ProductComment> results;
        public Integer totalSize;
        public ProductComment userComment;
    }
}
