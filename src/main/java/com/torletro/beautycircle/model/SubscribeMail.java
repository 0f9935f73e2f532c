/*
 * Holds an email with three nullable Boolean flags, so each flag may be unset.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

public class SubscribeMail extends Model {
    public String email;
    public Boolean isNewsLetter;
    public Boolean isValid;
    public Boolean isPromote;


}
