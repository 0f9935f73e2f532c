/*
 * Holds a single constant, EVENT_TRIGGER_NONE, whose ordinal is 0.
 */
package com.torletro.youcammakeup.jniproxy;

public enum VN_Event_Trigger {
    EVENT_TRIGGER_NONE
}
