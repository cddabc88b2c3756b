/*
 * Stand-in of the host's result of queryAndFetch (not the real one): rows keyed by the selected
 * names; close() releases nothing in memory but is kept for try-with-resources.
 */
package org.nuxeo.ecm.core.api;

import java.io.Serializable;
import java.util.Map;

public interface IterableQueryResult extends Iterable<Map<String, Serializable>>, AutoCloseable {

    @Override
    default void close() {
    }
}
