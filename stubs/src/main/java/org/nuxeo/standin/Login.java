/*
 * Stand-in of the host's authentication (not the real one): the current principal of each thread
 * and the principals of the user manager.
 */
package org.nuxeo.standin;

import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.api.login.NuxeoLoginContext;

public final class Login {

    /** The system principal: an administrator with no e-mail. */
    public static final NuxeoPrincipal SYSTEM = new StandInPrincipal("system", null, true, java.util.List.of());

    private static final ThreadLocal<NuxeoPrincipal> CURRENT = new ThreadLocal<>();

    private Login() {
    }

    public static NuxeoPrincipal current() {
        return CURRENT.get();
    }

    public static void set(NuxeoPrincipal principal) {
        CURRENT.set(principal);
    }

    public static NuxeoLoginContext login(NuxeoPrincipal principal) {
        NuxeoLoginContext context = new NuxeoLoginContext(CURRENT.get());
        CURRENT.set(principal);
        return context;
    }

    /** The user manager's principal of that name; fails for an unknown user. */
    public static NuxeoPrincipal principal(String username) {
        if (SYSTEM.getName().equals(username)) {
            return SYSTEM;
        }
        NuxeoPrincipal principal = Host.service(UserManager.class).getPrincipal(username);
        if (principal == null) {
            throw new NuxeoException("Unknown user: " + username);
        }
        return principal;
    }
}
