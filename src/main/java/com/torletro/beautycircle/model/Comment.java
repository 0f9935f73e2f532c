/*
 * Adds a sub-comment count, the latest sub-comment and tags to the base comment fields; all three
 * stay null until they are assigned.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.ModelX;

public class Comment extends CommentBase {

    @ModelX.ElementName(name = "ExtComment")
    public static class ExtComment extends ModelX {
        public Attribute version;

    }

    public Long subCommentCount = null;
    public CommentBase latestSubComment = null;

    public Tags tags = null;
}
