/*
 * Minimal cart result: the cart identifier and total item quantity.
 */
package com.renvivel.model.network.store;

import com.renvivel.model.Model;

public class BaseQueryShoppingCartResponse extends Model {
    public String cartId;
    public int totalQuantity;
}
