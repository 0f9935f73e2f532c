package com.torletro.beautycircle.model;

import android.graphics.Bitmap;
import android.net.Uri;

import com.renvivel.model.Model;

import java.util.Date;

/** A circle (a user's collection of posts) as lists show it. */
public class CircleBasic extends Model {
    public Long id;
    public String circleName;
    public Long circleCreatorId;
    public Long circleTypeId;
    public String defaultType;
    public String gAttr;
    public Boolean isSecret;
    public Date lastModified;
    public Uri iconUrl;
    public transient Bitmap iconBmp;
}
