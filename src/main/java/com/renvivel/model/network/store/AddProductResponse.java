/*
 * Add-product result, reusing every shopping-cart query field without additions.
 */
package com.renvivel.model.network.store;

public class AddProductResponse extends QueryShoppingCartResponse {
}
