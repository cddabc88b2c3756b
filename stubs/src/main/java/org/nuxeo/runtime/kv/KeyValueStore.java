/*
 * Stand-in of the host's key-value store (not the real one): string values by key.
 */
package org.nuxeo.runtime.kv;

public interface KeyValueStore {

    /** The value, or null when absent. */
    String getString(String key);

    /** Sets the value (null removes the key). */
    void put(String key, String value);

    void remove(String key);

    /** Sets the value only when the key holds the expected value (null: absent); true when set. */
    boolean compareAndSet(String key, String expected, String value);
}
