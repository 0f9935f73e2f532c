/*
 * Two task priorities, each holding a fixed long prefix value.
 */
package com.pf.common.downloader;

public enum Priority {
    FOREGROUND(10000000000000000L),
    BACKGROUND(20000000000000000L);
    final long prefix;

    Priority(long prefix) {
        this.prefix = prefix;
    }
}
