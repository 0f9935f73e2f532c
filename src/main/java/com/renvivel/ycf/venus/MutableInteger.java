package com.renvivel.ycf.venus;

import b.a.d;

@b.a.a_2
@d
public class MutableInteger {
    public int value;

    public MutableInteger() {
    }
}
