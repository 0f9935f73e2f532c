package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;

/** The metadata of a post's attachment file: size, colour, origin and link redirect. */
public class FileMetadata extends Model {
    public Integer width;
    public Integer height;
    public String dominantedColor;
    public Uri originalUrl;
    public Uri redirectUrl;
    public Integer useRedirect;
    public String domainName;
    /** 1 when the photo is the post's cover. */
    public Integer isDefaultCover;
}
