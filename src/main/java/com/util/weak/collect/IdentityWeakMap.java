package com.util.weak.collect;

import com.google.common.collect.ForwardingConcurrentMap;
import com.google.common.collect.MapMaker;

import java.util.concurrent.ConcurrentMap;

/**
 * A thread-safe map whose keys are held weakly and compared by identity, so an entry goes away
 * once its key is no longer used elsewhere. Null keys and values are not allowed.
 */
public class IdentityWeakMap<K, V> extends ForwardingConcurrentMap<K, V> {
    private final ConcurrentMap<K, V> map = new MapMaker().weakKeys().makeMap();

    @Override
    protected ConcurrentMap<K, V> delegate() {
        return map;
    }
}
