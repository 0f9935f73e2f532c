/*
 * A push source that can be started with a Context and reports its name.
 */
package com.pf.common.push;

import android.content.Context;

public interface PfPushProvider {
    void apply(Context context);

    String name();
}
