/*
 * Describes a tile by name, link and image URLs, defaulting to empty values instead of null.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.Collections;
import java.util.List;

public final class Tile extends Model {
    public String tileName = "";
    public String link = "";
    public List<String> imgUrls = Collections.emptyList();
}
