/*
 * A flat field set for one product SKU: names, brand, types, image, price strings in raw and
 * formatted form, several URLs, availability flags, and IDs linking it to a look, post, SKU and
 * SKU item. Prices are kept as strings, not numbers. It has no logic; the look, deprecated and
 * cart-adjacent responses here build on it.
 */
package com.renvivel.model.network.store;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class QueryProductBySkuResponse extends Model {
    public String productDetailUrl;
    public String sourceType;
    public ArrayList<String> badges;
    public ArrayList<String> skinTypes;
    public String brandName;
    public String productName;
    public String skuType;
    public String productType;
    public String imageUrl;
    public String detailUrl;
    public String productId;
    public boolean isAbleToAddToCart;
    public boolean isBuyable;
    public boolean isSoldOut;
    public boolean valid;
    public String originalPrice;
    public String sellingPrice;
    public String formattedOriginalPrice;
    public String formattedSellingPrice;
    public String productUrl;
    public String purchaseUrl;
    public String lookGuid;
    public String postId;
    public String skuGuid;
    public String skuItemGuid;
}
