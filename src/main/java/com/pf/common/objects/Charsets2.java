package com.pf.common.objects;

import java.nio.charset.Charset;

public final class Charsets2 {
    private Charsets2() {
    }

    /**
     * The charset of the app's own text files and streams.
     */
    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
}
