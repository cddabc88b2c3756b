/*
 * Stand-in of the host's principal type (not the real one).
 */
package org.nuxeo.ecm.core.api;

import java.security.Principal;
import java.util.List;

import org.nuxeo.standin.Login;

public interface NuxeoPrincipal extends Principal {

    String getPrincipalId();

    String getEmail();

    boolean isAdministrator();

    List<String> getGroups();

    static boolean isCurrentAdministrator() {
        NuxeoPrincipal current = Login.current();
        return current != null && current.isAdministrator();
    }
}
