package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

/** How many new notifications wait, by tab. */
public class NotificationNew extends Model {
    public long countFriend;
    public long countYou;
    public long newFeed;
}
