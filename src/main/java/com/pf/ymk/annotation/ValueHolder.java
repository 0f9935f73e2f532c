/*
 * Mutable int box; @Keep stops code shrinking from removing the class.
 */
package com.pf.ymk.annotation;

import android.support.annotation.Keep;

@Keep
public class ValueHolder {
    public int value;
}
