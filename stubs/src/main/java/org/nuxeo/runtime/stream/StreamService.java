/*
 * Stand-in of the host's stream service (not the real one): gives the log manager of the
 * stand-in's in-memory logs.
 */
package org.nuxeo.runtime.stream;

import org.nuxeo.lib.stream.log.LogManager;

public interface StreamService {

    LogManager getLogManager();
}
