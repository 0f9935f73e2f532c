/*
 * Concrete ad that inherits every BaseAd behaviour unchanged, including the NO_IMPLEMENT render.
 */
package com.lanroRel;

public class DefaultAd extends BaseAd {
    public DefaultAd(AdConfig config) {
        super(config);
    }
}
