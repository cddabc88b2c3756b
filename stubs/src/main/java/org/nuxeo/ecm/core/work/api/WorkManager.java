/*
 * Stand-in of the host's work manager (not the real one): schedules works on the queue of their
 * category (served by org.nuxeo.standin.Works).
 */
package org.nuxeo.ecm.core.work.api;

public interface WorkManager {

    /**
     * Runs the work on a background thread of its queue. The stand-in's repository applies writes at
     * once, so afterCommit makes no difference: the work is queued at once.
     */
    void schedule(Work work, boolean afterCommit);
}
