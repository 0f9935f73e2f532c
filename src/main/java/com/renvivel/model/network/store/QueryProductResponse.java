/*
 * Older product query result whose detail type is just a SKU result under another name; both types
 * are marked deprecated.
 */
package com.renvivel.model.network.store;

import com.renvivel.model.Model;

import java.util.List;

@Deprecated
public class QueryProductResponse extends Model {
    public List<ProductDetail> products;

    @Deprecated
    public static class ProductDetail extends QueryProductBySkuResponse {

    }
}
