package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

/** The beauty profile that a user's attribute holds as JSON text. */
public class UserAtrribute extends Model {
    public String skinType;
    public String skinColor;
    public String eyeColor;
    public String hairColor;
    public String hairType;
    public String hairTexture;
    public String lashLength;
    public Boolean isSensitive;
}
