/*
 * Contract for cart data: a cart id string and an item count.
 */
package com.torletro.beautycircle.utility;

public interface CartInfoHolder {
    interface CartInfo {
        public String getCartId();

        public int getCount();
    }
}
