/*
 * Stand-in of the host's automation service (not the real one): runs a registered operation by id
 * or alias (served by org.nuxeo.standin.Automation).
 */
package org.nuxeo.ecm.automation;

import java.util.Map;

public interface AutomationService {

    /** Runs the operation on the context's input without parameters; returns its result. */
    Object run(OperationContext ctx, String operationId) throws OperationException;

    /** Runs the operation on the context's input with the parameters; returns its result. */
    Object run(OperationContext ctx, String operationId, Map<String, ?> params) throws OperationException;
}
