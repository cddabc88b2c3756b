/*
 * Stand-in of the host's in-memory key-value store (not the real one): a concurrent map of values.
 */
package org.nuxeo.runtime.kv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values sit in one concurrent map, without the expiry that Nuxeo's in-memory store offers.
 */
public class MemKeyValueStore implements KeyValueStore {

    private final Map<String, String> map = new ConcurrentHashMap<>();

    @Override
    public String getString(String key) {
        return map.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        map.remove(key);
    }

    @Override
    public boolean compareAndSet(String key, String expected, String value) {
        if (expected == null) {
            return map.putIfAbsent(key, value) == null;
        }
        return map.replace(key, expected, value);
    }
}
