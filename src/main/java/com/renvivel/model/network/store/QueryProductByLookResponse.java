/*
 * Look-level product result extending one SKU result with per-SKU results.
 */
package com.renvivel.model.network.store;

import java.util.List;

public class QueryProductByLookResponse extends QueryProductBySkuResponse {
    public List<QueryProductBySkuResponse> productRefs;
}
