package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.ArrayList;

/** A tab of the discover strip: its type (STORE, BEAUTYIST ...), its name and its icon. */
public class DiscoverTabItem extends Model {
    public String type;
    public String displayName;
    public int displayImage;
    /** The tab types, when the item holds the saved tab list. */
    public ArrayList<String> tabList;
}
