/*
 * Stores a key and an optional value through ClusterTickGuard.set and returns them as a
 * "key=value" string, for use as a manual reset of a reentry lock entry.
 */
package com.melvodor.nuxeo.importer.automation;

import com.melvodor.nuxeo.importer.automation.util.ClusterTickGuard;

import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.CoreSession;

@Log4j2
@Operation(id = ResetLock.ID, category = "Services", label = "Reset Listener Reentry Lock", description = "")
public class ResetLock {

    public static final String ID = "StreamImporter.ResetLock";

    @Context
    protected OperationContext ctx;

    @Context
    protected CoreSession session;

    /**
     * Required; names the entry to set.
     */
    @Param(name = "key")
    protected String key;
    /**
     * Optional, so it may be null, which the returned string then shows as "null".
     */
    @Param(name = "value", required = false)
    protected String value;

    @OperationMethod
    public String run() throws Exception {

        ClusterTickGuard.set(key, value);
        return "%s=%s".formatted(key, value);
    }

}
