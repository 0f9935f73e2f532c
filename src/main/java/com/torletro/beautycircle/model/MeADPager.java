/*
 * A pager item with an id, a DisplayType of Unknown, Me or Ad, and image, redirect and event
 * links.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;

public class MeADPager extends Model {
    public Long id;
    public DisplayType type;
    public Uri imageUrl;
    public Uri redirectUrl;
    public Uri eventLink;

    public enum DisplayType {
        Unknown, Me, Ad,
    }

}
