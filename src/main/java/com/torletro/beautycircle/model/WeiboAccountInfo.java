package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

/** A Weibo user's profile as the Weibo API sends it. */
public class WeiboAccountInfo extends Model {
    public String screen_name;
    public String description;
    public String gender;
}
