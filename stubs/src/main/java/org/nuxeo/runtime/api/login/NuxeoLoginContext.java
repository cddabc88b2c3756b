/*
 * Stand-in of the host's login context (not the real one): sets the current principal of the
 * thread until closed, then puts back the one before.
 */
package org.nuxeo.runtime.api.login;

import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.standin.Login;

public class NuxeoLoginContext implements AutoCloseable {

    private final NuxeoPrincipal previous;

    public NuxeoLoginContext(NuxeoPrincipal previous) {
        this.previous = previous;
    }

    @Override
    public void close() {
        Login.set(previous);
    }
}
