/*
 * Holds a buyable tag's product id, prices, currency, description, buy link, stock, sold-out flag
 * and sale window as public fields.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

import java.util.Date;

public class BuyableTag extends Model {
    public String productId;
    public String listPrice;
    public String description;
    public String price;
    public String buyLink;
    public Integer quantity;
    public String currency;
    public Boolean isSoldOut;
    public Date startTime;
    public Date endTime;
}
