/*
 * Holds two account preference flags as nullable Boolean values.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

public class UserSetting extends Model {
    public Boolean autoFollow;
    public Boolean messageNotFollowed;
}
