/*
 * Stand-in of the host's key-value service (not the real one): named in-memory stores; "default"
 * always exists and an unknown name is created on first use.
 */
package org.nuxeo.runtime.kv;

public interface KeyValueService {

    KeyValueStore getKeyValueStore(String name);
}
