/*
 * Stand-in of the host's Bulk.RunAction operation (not the real one): submits a bulk command of the
 * action over the query, as the caller, with the given parameters (a JSON object or a map), and
 * returns the command's status.
 */
package org.nuxeo.standin;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.bulk.BulkService;
import org.nuxeo.ecm.core.bulk.message.BulkCommand;
import org.nuxeo.ecm.core.bulk.message.BulkStatus;

@Operation(id = BulkRunAction.ID, category = "Services", label = "Run a bulk action")
public class BulkRunAction {

    public static final String ID = "Bulk.RunAction";

    @Context
    protected OperationContext ctx;

    @Context
    protected BulkService bulkService;

    @Param(name = "action")
    protected String action;

    @Param(name = "query")
    protected String query;

    @Param(name = "repositoryName", required = false)
    protected String repositoryName;

    @Param(name = "parameters", required = false)
    protected Map<String, Object> parameters;

    @OperationMethod
    public BulkStatus run() throws OperationException {
        Map<String, Serializable> params = new HashMap<>();
        if (parameters != null) {
            for (Map.Entry<String, Object> e : parameters.entrySet()) {
                if (e.getValue() != null && !(e.getValue() instanceof Serializable)) {
                    throw new OperationException("Bulk parameter " + e.getKey() + " is not serializable");
                }
                params.put(e.getKey(), (Serializable) e.getValue());
            }
        }
        String user = ctx.getPrincipal() == null ? null : ctx.getPrincipal().getName();
        BulkCommand command = new BulkCommand.Builder(action, query, user).repository(repositoryName)
                                                                          .params(params)
                                                                          .build();
        return bulkService.getStatus(bulkService.submit(command));
    }
}
