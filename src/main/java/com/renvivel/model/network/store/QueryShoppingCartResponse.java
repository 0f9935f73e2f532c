/*
 * Full cart result adding a numeric amount and product entries to cart ID and quantity.
 */
package com.renvivel.model.network.store;

import java.util.List;

public class QueryShoppingCartResponse extends BaseQueryShoppingCartResponse{
    public double amount;
    public List<Product> products;
}
