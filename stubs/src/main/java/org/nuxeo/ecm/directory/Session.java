/*
 * Stand-in of the host's directory session (not the real one): reads and writes the entries of a
 * directory; entries are detached DocumentModels of the directory's schema whose id is the entry id.
 */
package org.nuxeo.ecm.directory;

import java.io.Serializable;
import java.util.Map;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;

public interface Session extends AutoCloseable {

    /** The entry of that id, or null. */
    DocumentModel getEntry(String id);

    /** Entries whose fields equal every value of the filter (an empty filter gives all entries). */
    DocumentModelList query(Map<String, Serializable> filter);

    /** Creates an entry from field values (the id field included); fails when the id exists. */
    DocumentModel createEntry(Map<String, Object> fieldMap);

    /** Stores the fields of an existing entry. */
    void updateEntry(DocumentModel entry);

    @Override
    void close();
}
