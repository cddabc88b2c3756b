/*
 * Stand-in of the host's key-value store (not the real one): string values by key, with an
 * optional time to live.
 */
package org.nuxeo.runtime.kv;

public interface KeyValueStore {

    /** The value, or null when absent or expired. */
    String getString(String key);

    /** Sets the value (null removes the key), without expiry. */
    void put(String key, String value);

    /** Sets the value (null removes the key), expiring after ttl seconds (0: never). */
    void put(String key, String value, long ttl);

    void remove(String key);
}
