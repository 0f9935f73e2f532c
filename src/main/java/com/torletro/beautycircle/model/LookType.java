/*
 * Look type fields; lastModified is a raw Long here, not a Date as in the other models.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

public class LookType extends Model {
    public Long id;
    public Long bgImgId;
    public Long lastModified;
    public String name;
    public String bgImgUrl;
    public String codeName;
}
