/*
 * Model holding nonNotifyType, a list of notification type strings.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class NotificationSetting extends Model {
    public ArrayList<String> nonNotifyType;
}
