/*
 * Stand-in of the host's cluster service (not the real one): one node; atomic runs are serialized
 * by a JVM lock per key.
 */
package org.nuxeo.runtime.cluster;

import java.time.Duration;

public interface ClusterService {

    String getNodeId();

    /**
     * Runs the code holding the lock of that key, waiting up to duration for it (checked every
     * pollDelay); fails when the lock cannot be had in time.
     */
    void runAtomically(String key, Duration duration, Duration pollDelay, Runnable runnable);
}
