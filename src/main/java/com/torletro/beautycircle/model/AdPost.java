package com.torletro.beautycircle.model;

import android.view.View;

/**
 * A post whose ad content is held as an already built view.
 */
public class AdPost extends Post {
    /** \b Local members */
    public View mAdView;
}
