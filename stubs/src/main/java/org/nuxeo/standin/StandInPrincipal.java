/*
 * Stand-in of the host's principal (not the real one): a user name, e-mail, administrator flag and
 * groups.
 */
package org.nuxeo.standin;

import java.util.List;

import org.nuxeo.ecm.core.api.NuxeoPrincipal;

public record StandInPrincipal(String name, String email, boolean administrator, List<String> groups)
        implements NuxeoPrincipal {

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPrincipalId() {
        return name;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public boolean isAdministrator() {
        return administrator;
    }

    @Override
    public List<String> getGroups() {
        return groups;
    }

    @Override
    public String toString() {
        return name;
    }
}
