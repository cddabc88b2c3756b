/*
 * Stand-in of the host's session factory (not the real one): sessions on the stand-in's one
 * repository ("default"; null means it too) for a principal (the system when null) or the system.
 */
package org.nuxeo.ecm.core.api;

import java.util.function.Consumer;

import org.nuxeo.standin.Login;
import org.nuxeo.standin.RepositorySession;

public class CoreInstance {

    private CoreInstance() {
    }

    public static CoreSession getCoreSession(String repositoryName, NuxeoPrincipal principal) {
        if (repositoryName != null && !"default".equals(repositoryName)) {
            throw new NuxeoException("No such repository: " + repositoryName);
        }
        return new RepositorySession(principal == null ? Login.SYSTEM : principal);
    }

    public static CoreSession getCoreSessionSystem(String repositoryName) {
        return getCoreSession(repositoryName, Login.SYSTEM);
    }

    /** Runs the code with a system session. */
    public static void doPrivileged(String repositoryName, Consumer<CoreSession> consumer) {
        consumer.accept(getCoreSessionSystem(repositoryName));
    }
}
