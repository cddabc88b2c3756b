/*
 * Checks that the ResetLock operation writes the given key and value into the "streamImporter"
 * key-value store and returns them as "key=value".
 */
package com.melvodor.nuxeo.importer.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melvodor.nuxeo.HostTestBase;

import org.junit.jupiter.api.Test;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.kv.KeyValueService;
import org.nuxeo.runtime.kv.KeyValueStore;

/** StreamImporter.ResetLock. */
class ResetLockTest extends HostTestBase {

    @Test
    void setsKeyInImporterStore() throws Exception {
        KeyValueStore kv = Framework.getService(KeyValueService.class).getKeyValueStore("streamImporter");
        try {
            assertEquals("RLT_key=123", run(ResetLock.ID, null, "key", "RLT_key", "value", "123"));
            assertEquals("123", kv.getString("RLT_key"));
        } finally {
            // Removed in `finally` so the test key does not stay in the store when an assertion
            // fails.
            kv.remove("RLT_key");
        }
    }
}
