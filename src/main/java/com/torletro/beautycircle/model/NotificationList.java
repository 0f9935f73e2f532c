package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.Date;

/** One notification of the user: what happened (Like, Comment, Follow ...), who did it, on which post. */
public class NotificationList extends Model {
    public String notifyType;
    public Long senderId;
    public String senderName;
    public Long postId;
    public Date created;
}
