/*
 * Fields shared by comments and sub-comments. commentId and likeCount start at -1 and the
 * references start at null, so these values remain when nothing is assigned.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.Date;

public class CommentBase extends Model {
    public long commentId = -1;
    public Creator creator = null;
    public Date lastModified = null;
    public Date createdTime = null;
    public String comment = null;
    public boolean isLiked = false;
    public long likeCount = -1;
}
