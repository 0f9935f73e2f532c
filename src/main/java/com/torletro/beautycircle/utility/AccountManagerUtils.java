/*
 * Stores string key/value pairs as user data on one Android AccountManager account of the app's
 * configured type. Writes go through setAccountData, which finds the account tagged AM_VERSION "1"
 * or creates it, and then writes only if the stored value differs. Reads go through
 * getAccountData, which never creates the account and returns null when none is found. Each real
 * write increments a shared static counter, and debuggable builds also log it with a stack trace.
 */
package com.torletro.beautycircle.utility;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.torletro.beautycircle.R;
import com.pf.common.PfCommon;
import com.pf.common.android.DeveloperMode;
import com.pf.common.utility.Log;

public class AccountManagerUtils {
    //Account manager data key
    public static String getAccountKey(@Nullable String key) {
        // Namespaces a key by appending a fixed suffix, so "PRODUCTION" becomes
        // "PRODUCTION.AM_BC_ACCOUNT_INFO"; a null key returns null rather than
        // "null.AM_BC_ACCOUNT_INFO".
        return null != key ? (key + ".AM_BC_ACCOUNT_INFO") : null;
    }

    private final static boolean debugEnabled = PfCommon.isDebuggable();
    private static volatile int writeCount = 0;

    private static void logAccountWrite(String key, Object value) {
        // Counts only writes that reach the account store. The count is part of the debug message,
        // so successive writes can be told apart in the log.
        writeCount++;
        if (debugEnabled){
            Log.logStack(10,"Write AccountManager (" + writeCount + "), key(" + key + "), value(" + value + ")");
        }
    }

    public static void setAccountData(@NonNull Context context, @NonNull String key, @Nullable String value){
        // The first write on a device registers the account; if creation fails the account is null
        // and setUserData drops the write without error.
        Account account = getOrCreateAccount(context);
        setUserData(context, account, key, value);
    }

    public static String getAccountData(@NonNull Context context, @NonNull String key){
        // Before any successful write there is no account, so the result is null.
        Account account = findAccount(context);
        return getUserData(context, account, key);
    }

    private static Account getOrCreateAccount(Context context){
        Account account = findAccount(context);
        if (null == account) {
            AccountManager am;
            am = AccountManager.get(context);
            String accountType = context.getString(R.string.bc_account_manager_type);
            Bundle userData = new Bundle();
            // put default value
            userData.putString("AM_VERSION", "1");
            account = new Account(context.getString(R.string.bc_you_cam_apps), accountType);
            try {
                // Creates an account directly to the device's AccountManager
                am.addAccountExplicitly(account, null, userData);
            } catch (SecurityException se) {
                // The failure is logged together with the GET_ACCOUNTS permission check result,
                // and null is returned so callers skip the write.
                Log.error("getAccount:" +
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS), se);
                account = null;
            }
        }
        return account;
    }

    private static Account findAccount(Context context){
        Account account = null;
        try {
            AccountManager am = AccountManager.get(context);
            Account[] listAccount = am.getAccountsByType(
                    context.getString(R.string.bc_account_manager_type));
            // Takes the first account of the configured type tagged AM_VERSION "1" and ignores
            // untagged ones; any exception is logged and treated as no account.
            for(Account tmpAcc : listAccount){
                String AM_VERSION = am.getUserData(tmpAcc, "AM_VERSION");
                if("1".equals(AM_VERSION)){
                    account = tmpAcc;
                    break;
                }
            }
        } catch (Exception ex) {
            Log.error("findAccount:" , ex);
        }
        return account;
    }

    private static String getUserData(@NonNull Context context, @Nullable Account account, @NonNull String key){
        if(account == null)
            return null;
        AccountManager am = AccountManager.get(context);
        return am.getUserData(account, key);
    }

    private static void setUserData(@NonNull Context context, @Nullable Account account, @NonNull String key, @Nullable String value){
        if(account == null)
            return;
        AccountManager am = AccountManager.get(context);
        // TextUtils.equals treats two nulls as equal, so repeating the stored value, including
        // null over an absent key, causes no write, count or log.
        if(!TextUtils.equals(am.getUserData(account, key), value)){
            logAccountWrite(key, value);
            am.setUserData(account, key, value);
            // In developer mode, reads back the written key and several known keys and logs each,
            // printing "[null]" for missing values.
            if (DeveloperMode.isEnabled()) {
                {
                    String data = getUserData(context, account, key);
                    Log.info("[Account Manager Set] " + key + ":" + (data == null ? "[null]" : data));
                }

                {
                    String data = getUserData(context, account, "AM_VERSION");
                    Log.info("[Account Manager] " + "AM_VERSION" + ":" + (data == null ? "[null]" : data));
                }

                {
                    String data = getUserData(context, account, "AM_UMA_ID");
                    Log.info("[Account Manager] " + "AM_UMA_ID" + ":" + (data == null ? "[null]" : data));
                }

                {
                    String data = getUserData(context, account, "AM_LOCALE");
                    Log.info("[Account Manager] " + "AM_LOCALE" + ":" + (data == null ? "[null]" : data));
                }

                {
                    String amAccoutnKey = getAccountKey("PRODUCTION");
                    if (null != amAccoutnKey) {
                        String data = getUserData(context, account, amAccoutnKey);
                        Log.info("[Account Manager] " + amAccoutnKey + ":" + (data == null ? "[null]" : data));
                    }
                }

                {
                    String amAccoutnKey = getAccountKey("DEMO1");
                    if (null != amAccoutnKey) {
                        String data = getUserData(context, account, amAccoutnKey);
                        Log.info("[Account Manager] " + amAccoutnKey + ":" + (data == null ? "[null]" : data));
                    }
                }
            }
        }
    }
}
