/*
 * Stand-in of the host's directory service (not the real one): the directories contributed to
 * org.nuxeo.ecm.directory.GenericDirectory#directories.
 */
package org.nuxeo.ecm.directory.api;

import org.nuxeo.ecm.directory.Directory;
import org.nuxeo.ecm.directory.Session;

public interface DirectoryService {

    /** The directory of that name, or null. */
    Directory getDirectory(String name);

    /** A session on the directory of that name; fails for an unknown directory. */
    Session open(String name);
}
