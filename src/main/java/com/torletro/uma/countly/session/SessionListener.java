package com.torletro.uma.countly.session;

import com.torletro.uma.countly.listener.UmaEventListener;

/**
 * A listener of analytics sessions.
 */
public interface SessionListener extends UmaEventListener {
}
