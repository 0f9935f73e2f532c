/*
 * Defines a closeable session that marks exclusive work, a do-nothing EMPTY session, and a holder
 * that owns at most one session at a time and closes it when the holder itself is closed.
 */
package com.renvivel.ycf.compat;

import android.annotation.TargetApi;
import android.os.Build;

import com.pf.common.utility.Log;

/** Indicate doing something exclusively */
@TargetApi(Build.VERSION_CODES.KITKAT)
public interface BusySession extends AutoCloseable {

    @Override
    void close();

    BusySession EMPTY = new BusySession() {
        @Override
        public void close() {
            // nothing need to do.
        }
    };

    final class BusySessionHolder implements BusySession {

        private BusySession session;

        public void setSession(BusySession session) {
            if (hasSession()) {
                // Replacing an open session only logs an error, and the old session is dropped
                // without being closed.
                Log.e("BusySession#Holder", "[set]", new IllegalStateException("Previous session is not closed."));
            }
            this.session = session;
        }

        public boolean hasSession() {
            return session != null;
        }

        @Override
        public void close() {
            if (hasSession()) {
                session.close();
                // Clearing the reference makes a second close do nothing.
                session = null;
            }
        }
    }
}
