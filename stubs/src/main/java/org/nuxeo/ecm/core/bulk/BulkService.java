/*
 * Stand-in of the host's bulk service (not the real one): runs bulk commands in the background
 * (served by org.nuxeo.standin.Bulk).
 */
package org.nuxeo.ecm.core.bulk;

import java.time.Duration;

import org.nuxeo.ecm.core.bulk.message.BulkCommand;
import org.nuxeo.ecm.core.bulk.message.BulkStatus;

public interface BulkService {

    /** Schedules the command and returns its id; fails for an unknown action. */
    String submit(BulkCommand command);

    /** Waits until the command is done; true when it completed within the duration. */
    boolean await(String commandId, Duration duration) throws InterruptedException;

    /** The status of the command; state UNKNOWN for an unknown id. */
    BulkStatus getStatus(String commandId);
}
