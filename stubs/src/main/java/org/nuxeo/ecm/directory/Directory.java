/*
 * Stand-in of the host's directory (not the real one): a vocabulary-like table of entries of one
 * schema, kept in memory (see org.nuxeo.standin.Directories).
 */
package org.nuxeo.ecm.directory;

public interface Directory {

    Session getSession();
}
