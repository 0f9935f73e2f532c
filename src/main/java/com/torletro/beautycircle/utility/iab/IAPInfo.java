/*
 * Holds purchase data as Model subclasses: PurchaseInfo carries a list of Info entries, each with
 * a skuId and purchaseTime.
 */
package com.torletro.beautycircle.utility.iab;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class IAPInfo {
    private final static Object lock = new Object();

    public static class PurchaseInfo extends Model {
        public ArrayList<Info> purchaseList;

        public static class Info extends Model {
            public String skuId;
            public long purchaseTime;
        }
    }
}
