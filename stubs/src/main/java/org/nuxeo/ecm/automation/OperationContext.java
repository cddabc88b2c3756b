/*
 * Stand-in of the host's automation context (not the real one): the core session an operation runs
 * with, its principal, and the input of the call.
 */
package org.nuxeo.ecm.automation;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.standin.Login;

public class OperationContext implements AutoCloseable {

    private final CoreSession session;

    private Object input;

    public OperationContext(CoreSession session) {
        this.session = session;
    }

    public CoreSession getCoreSession() {
        return session;
    }

    /** The session's principal (the thread's current one when there is no session). */
    public NuxeoPrincipal getPrincipal() {
        return session != null ? session.getPrincipal() : Login.current();
    }

    public Object getInput() {
        return input;
    }

    public void setInput(Object input) {
        this.input = input;
    }

    @Override
    public void close() {
        input = null;
    }
}
