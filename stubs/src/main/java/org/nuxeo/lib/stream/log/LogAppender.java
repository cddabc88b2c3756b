/*
 * Stand-in of the host's log appender (not the real one): appends messages to a partition of an
 * in-memory log (org.nuxeo.standin.Streams).
 */
package org.nuxeo.lib.stream.log;

public interface LogAppender<M> {

    /** Appends to that partition; fails for a partition the log does not have. */
    void append(int partition, M message);
}
