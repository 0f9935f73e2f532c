/*
 * Extends the basic circle record with post and follower counts, creator name, edit and follow
 * flags and post thumbnails, and returns the inherited id from getId.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import java.util.ArrayList;

/**
 * CircleDetail object
 */
public class CircleDetail extends CircleBasic {
    public Long postCount;
    public String creatorName;
    public Boolean isEditable;
    public Boolean isFollowed;
    public Long followerCount;
    public ArrayList<Uri> postThumbnails;

    @Override
    public Long getId() {
        return id;
    }

}
