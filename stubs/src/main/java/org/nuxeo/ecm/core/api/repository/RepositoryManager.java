/*
 * Stand-in of the host's repository manager (not the real one): the stand-in has one in-memory
 * repository, named "default".
 */
package org.nuxeo.ecm.core.api.repository;

public class RepositoryManager {

    public String getDefaultRepositoryName() {
        return "default";
    }
}
