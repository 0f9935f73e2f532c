/*
 * Base fragment that the global FragmentRegistry can hold, giving the registry its session
 * listeners and clearing itself from that registry on destroy. Subclasses return their listeners
 * from getCallbacks(); the default null makes the registry's notifications do nothing.
 */
package com.renvivel.ycf.kernelctrl.fragmentmonitor;

import android.app.Fragment;

import com.renvivel.ycf.Globals;

import java.lang.ref.WeakReference;
import java.util.Collection;

public abstract class ManagedFragment extends Fragment {

    public interface Listener {
        void onRelease();
    }

    protected Listener listener = null;

    public abstract void attachTo(Fragment parent);

    /** Hands the page the panel fragment that works on it. */
    public void setChildFragment(Fragment child) {
        attachTo(child);
    }

    public Collection<WeakReference<SessionListener>> getCallbacks() {
        return null;
    }

    /** The views this fragment owns, weakly held; null when it has none. */
    public Collection<WeakReference<ManagedView>> getManagedViews() {
        return null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected void clearListener() {
        if (listener != null) {
            // The listener is told once and then dropped, so a second call does nothing.
            listener.onRelease();
        }
        listener = null;
    }

    @Override
    public void onDestroy() {
        FragmentRegistry stateHolder = Globals.getInstance().stateHolder;
        WeakReference<ManagedFragment> previous = stateHolder.getFragment();
        if (previous != null) {
            // Compared by identity, so destroying a fragment that has since been replaced leaves
            // the newer registration alone; notifyReset() runs first because it reaches the
            // listeners through the still-registered fragment.
            if (previous.get() == this) {
                stateHolder.notifyReset();
                stateHolder.unregister();
            }
        }
        super.onDestroy();
        Globals.getAppComponent().accept(this);
    }
}
