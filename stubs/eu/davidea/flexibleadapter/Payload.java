// Stands in for the flexible-adapter library (eu.davidea): the served one is built for a newer JDK than this machine's 17.
package eu.davidea.flexibleadapter;

/** Stand-in for the flexible-adapter library: the payloads the adapter binds items with. */
public enum Payload {
    NO_MORE_LOAD, CHANGE
}
