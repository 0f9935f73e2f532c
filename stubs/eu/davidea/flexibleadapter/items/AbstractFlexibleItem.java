// Stands in for the flexible-adapter library (eu.davidea): the served one is built for a newer JDK than this machine's 17.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

/**
 * Stand-in for the flexible-adapter library: the usual base of items; subclasses define equals.
 */
public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> implements IFlexible<VH> {
    @Override
    public abstract boolean equals(Object o);

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
