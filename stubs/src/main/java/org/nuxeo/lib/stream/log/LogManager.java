/*
 * Stand-in of the host's log manager (not the real one): the in-memory logs of the stand-in
 * (org.nuxeo.standin.Streams).
 */
package org.nuxeo.lib.stream.log;

public interface LogManager {

    /** The appender of an existing log; fails for an unknown log. */
    <M> LogAppender<M> getAppender(Name name);
}
