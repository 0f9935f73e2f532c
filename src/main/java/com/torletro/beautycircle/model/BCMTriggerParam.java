/*
 * Holds one trigger's parameters as public fields: sticker pack id, action URL, share type, time,
 * status, text, avatar URI and group id.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;

public class BCMTriggerParam extends Model {
    public int stickerPackId;
    public String actionUrl;
    public String shareType;
    public String time;
    public String status;
    public String text;
    public Uri avatar;
    public String groupId;
}
