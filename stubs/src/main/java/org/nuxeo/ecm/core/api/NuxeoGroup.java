/*
 * Stand-in of the host's group type (not the real one): a group of the stand-in's user manager.
 */
package org.nuxeo.ecm.core.api;

import java.util.List;

public interface NuxeoGroup {

    String getName();

    /** Direct member users. */
    List<String> getMemberUsers();

    /** A detached model of type "group" (schema group: groupname, members, subGroups). */
    DocumentModel getModel();
}
