/*
 * Data for one Me tab entry: count is a boxed Integer that may be null, and isAlertNew defaults to
 * false.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

public class MeTabItem extends Model {
    public int fieldNameRes;
    public Integer count;
    public MeListMode listMode;
    public boolean isAlertNew;

    public enum MeListMode {
        Unknown, Circle, Post, Look, Like, Follower, Following, Products, Photos,
    }
}
