package com.torletro.beautycircle.model;

/** A way to share out: its icon and its title. */
public class ShareOption {
    public final int iconResId;
    public final int titleResId;

    public ShareOption(int iconResId, int titleResId) {
        this.iconResId = iconResId;
        this.titleResId = titleResId;
    }
}
