// Stand-in for a Fabric kit (not served): Fabric.with starts it.
package io.fabric.sdk.android;

public abstract class Kit {
    protected void onStart() {
    }
}
