/*
 * Cart entry identified solely by its product ID.
 */
package com.renvivel.model.network.store;

import com.renvivel.model.Model;

public class Product extends Model {
    public String productId;
}
