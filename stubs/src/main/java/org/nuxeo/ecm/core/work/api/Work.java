/*
 * Stand-in of the host's work contract (not the real one): a unit of background work with an id, a
 * category that picks its queue, a title and a retry count; run() does the work.
 */
package org.nuxeo.ecm.core.work.api;

public interface Work extends Runnable {

    String getId();

    String getCategory();

    String getTitle();

    /** How many times the work manager runs it again after a failure. */
    int getRetryCount();
}
