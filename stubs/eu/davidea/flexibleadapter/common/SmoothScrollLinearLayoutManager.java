// Stands in for the flexible-adapter library (eu.davidea): the served one is built for a newer JDK than this machine's 17.
package eu.davidea.flexibleadapter.common;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/** Stand-in for the flexible-adapter library: a vertical linear layout manager. */
public class SmoothScrollLinearLayoutManager extends LinearLayoutManager {
    public SmoothScrollLinearLayoutManager(Context context) {
        super(context);
    }
}
