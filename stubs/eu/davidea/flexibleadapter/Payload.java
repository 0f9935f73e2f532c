package eu.davidea.flexibleadapter;

/** Stand-in for the flexible-adapter library: the payloads the adapter binds items with. */
public enum Payload {
    NO_MORE_LOAD, CHANGE
}
