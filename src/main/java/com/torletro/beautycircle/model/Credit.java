/*
 * Models a user's credit account: credit and level with previous and next targets, the next
 * redeem, redeemable types, pay types and redeem logs. CreditResponse bundles a Credit with the
 * completed entries, types, pay types and user info. RedeemLogResponse bundles logs with a seq
 * value and log types. Every field is a boxed type or a reference, so an unset value stays null.
 */
package com.torletro.beautycircle.model;

import android.net.Uri;

import com.renvivel.model.Model;

import java.util.ArrayList;

public class Credit extends Model {

    public Long credit;
    public Long level;
    public Long prevTarget;
    public Long nextTarget;
    /**
     * Redeem pairs a type string with a RedeemInfo, which holds a code and an amount.
     */
    public Redeem nextRedeem;
    public Long point;


    public static class Redeem extends Model {
        public String type;
        public RedeemInfo redeemInfo;
    }

    public static class RedeemInfo extends Model {
        public String code;
        public Integer amount;
    }

    public static class Type extends Model {
        public String title;
        public String desc;

        public Long limit;

        public String group;
        public String codeName;
        public Long amount;
        public Uri iconUrl;
    }

    public static class PayType extends Model {
        public String type;
        public Info info;
        public String productId;
    }

    public static class Info extends Model {
        /**
         * iconUrl is a String here, while Type.iconUrl is a Uri.
         */
        public String iconUrl;
        public Integer amount;
    }

    /**
     * The three Boolean flags are nullable, so an unset flag is null rather than false.
     */
    public static class RedeemLog extends Model {
        public String logId;
        public String type;
        public Long level;
        public RedeemInfo redeemInfo;
        public Boolean claimable;
        public Boolean claimed;
        public Boolean used;

    }

    public static class RedeemLogResponse extends Model {
        public String descPage;
        /**
         * seq is stored as a String, not a number.
         */
        public String seq;
        public ArrayList<RedeemLog> logs;
        public ArrayList<LogType> logType;
    }

    public static class LogType extends Model {
        public String img;
        public String codeName;
        public String name;
    }

    public static class CreditResponse extends Model {
        public Credit credit;
        public ArrayList<String> completed;
        public ArrayList<Type> types;
        public ArrayList<PayType> payTypes;
        public UserInfo userInfo;
    }


}
