/*
 * The push providers that initialize starts one by one; neither constant's apply takes any action.
 */
package com.pf.common.push;

import android.content.Context;

import android.support.annotation.Keep;

@Keep
public enum PfPushProviders implements PfPushProvider {
    NOP {
        @Override
        public void apply(Context context) {
        }
    },
    RuleBased {
        @Override
        public void apply(Context context) {
        }
    },
}
