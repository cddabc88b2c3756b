/*
 * Stand-in of the host's bulk computation (not the real one): the stand-in's bulk service
 * (org.nuxeo.standin.Bulk) calls compute for each batch of document ids of a command, with a
 * session of the command's user and the command's parameters.
 */
package org.nuxeo.ecm.core.bulk.action.computation;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.bulk.message.BulkCommand;
import org.nuxeo.lib.stream.computation.AbstractComputation;

public abstract class AbstractBulkComputation extends AbstractComputation {

    protected AbstractBulkComputation(String name) {
        super(name, 1, 1);
    }

    protected abstract void compute(CoreSession session, List<String> ids, Map<String, Serializable> properties);

    /** Stand-in machinery: runs compute on one batch of the command. */
    public void computeBatch(BulkCommand command, CoreSession session, List<String> ids) {
        compute(session, ids, command.getParams());
    }
}
