/*
 * Holds a price range and renders it as a short label.
 */
package com.torletro.beautycircle.model;

import com.renvivel.model.Model;

public class ProductPrice extends Model {
    public long id;
    public String priceRangeName;
    public double priceMin;
    public double priceMax;

    public ProductPrice() {
    }

    public ProductPrice(double priceMin, double priceMax) {
        this.priceMin = priceMin;
        this.priceMax = priceMax;

    }
    /**
     * A set priceRangeName always wins. Otherwise min 10.9 and max 50 give 10-50, since both are
     * cast to int. If max is not above min, as with 100 and 0, the label is 100+.
     */
    @Override
    public String toString() {
        if(priceRangeName!=null)return priceRangeName;
        if(priceMax>priceMin) return (int)priceMin +"-"+(int)priceMax;
        else return (int)priceMin+"+";
    }
}
