package com.lanroRel.listener;

/**
 * Hears the events of an ad; its users override the ones they need.
 */
public interface AdCallback {
}
