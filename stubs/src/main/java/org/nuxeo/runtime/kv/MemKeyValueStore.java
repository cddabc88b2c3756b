/*
 * Stand-in of the host's in-memory key-value store (not the real one): a concurrent map of values
 * with their expiry time.
 */
package org.nuxeo.runtime.kv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemKeyValueStore implements KeyValueStore {

    private record Value(String value, long expires) {
    }

    private final Map<String, Value> map = new ConcurrentHashMap<>();

    @Override
    public String getString(String key) {
        Value v = map.get(key);
        if (v != null && v.expires() != 0 && v.expires() <= System.currentTimeMillis()) {
            map.remove(key, v);
            return null;
        }
        return v == null ? null : v.value();
    }

    @Override
    public void put(String key, String value) {
        put(key, value, 0);
    }

    @Override
    public void put(String key, String value, long ttl) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, new Value(value, ttl > 0 ? System.currentTimeMillis() + ttl * 1000 : 0));
        }
    }

    @Override
    public void remove(String key) {
        map.remove(key);
    }
}
