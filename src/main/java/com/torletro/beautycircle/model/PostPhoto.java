/*
 * Model pairing a photo id with its originalUrl Uri.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;

public class PostPhoto extends Model {
    public Uri originalUrl;
    public Long id;
}
