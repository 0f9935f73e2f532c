/*
 * Plain JSON-backed data for in-app credit: the user's credit, level and point totals, with a
 * response wrapper adding coin price details keyed by string, credit types, payment options and a
 * list of completed entries. The types only hold fields.
 */
package com.renvivel.model.network.iap.credit;

import android.net.Uri;

import com.renvivel.model.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IAPCredit extends Model {
    public Long credit;
    public Long level;
    public Long point;

    public static class CoinDetail extends Model {
        public String title;
        public String price;
    }

    public static class Info extends Model {
        public Integer amount;
        public String iconUrl;
    }

    public static class PayType extends Model {
        public String type;
        public String productId;
        public Info info;
    }

    public static class Type extends Model {
        public String group;
        public String codeName;
        public Long amount;
        public Long limit;
        public String title;
        public String desc;
        public Uri iconUrl;
    }

    public static class IAPCreditResponse extends Model {
        public IAPCredit credit;
        /**
         * Final and created empty, so it is never null and can only be filled, not replaced.
         */
        public final Map<String, CoinDetail> coinDetails = new HashMap<>();
        public ArrayList<Type> types;
        public ArrayList<PayType> payTypes;
        public ArrayList<String> completed;
    }
}
