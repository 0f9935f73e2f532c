/*
 * Holds one campaign's cover image in two sizes, each with id and URL, plus its end date and link.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;

import java.util.Date;

public class Campaign extends Model {
    public long coverId_720;
    public Uri coverURL_720;
    public long coverId_1080;
    public Uri coverURL_1080;
    public Date endDate;
    public Uri link;
}
