/*
 * Stand-in of the host's user manager (not the real one): users and groups defined in the
 * stand-in's config (see org.nuxeo.standin.Users), with the members the plug-in reads and writes.
 */
package org.nuxeo.ecm.platform.usermanager;

import java.util.List;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoGroup;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;

public interface UserManager {

    /** The user of that name, or null. */
    NuxeoPrincipal getPrincipal(String username);

    /** The group of that name, or null. */
    NuxeoGroup getGroup(String groupName);

    /** Member users of the group and of its sub-groups, each once. */
    List<String> getUsersInGroupAndSubGroups(String groupName);

    String getUserSchemaName();

    String getUserIdField();

    String getUserEmailField();

    String getGroupSchemaName();

    String getGroupMembersField();

    /** Stores the members and sub-groups of a group model (from NuxeoGroup.getModel()). */
    void updateGroup(DocumentModel groupModel);

    /** True when the user exists and the password is his. */
    boolean checkUsernamePassword(String username, String password);
}
