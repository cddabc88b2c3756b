/*
 * Stand-in of the host's Search.WaitForIndexing operation (not the real one): the stand-in's search
 * reads the repository directly, so indexing is current once the background activity (works,
 * async listeners, bulk commands, stream processors) is over; waits for that, up to the timeout.
 * Returns true when idle, false on timeout.
 */
package org.nuxeo.standin;

import java.time.Duration;

import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;

@Operation(id = WaitForIndexing.ID, category = "Services", label = "Wait for indexing")
public class WaitForIndexing {

    public static final String ID = "Search.WaitForIndexing";

    @Param(name = "timeoutSecond", required = false)
    protected Integer timeoutSecond = 60;

    @Param(name = "refresh", required = false)
    protected Boolean refresh = false;

    @Param(name = "waitForAudit", required = false)
    protected Boolean waitForAudit = false;

    @OperationMethod
    public Boolean run() {
        return Background.awaitIdle(Duration.ofSeconds(Math.max(0, timeoutSecond)));
    }
}
