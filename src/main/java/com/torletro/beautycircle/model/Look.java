package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

/** A makeup look as the social pages list it. */
public class Look extends Model {
    public Integer id;
    public String name;
    public String cover;
}
