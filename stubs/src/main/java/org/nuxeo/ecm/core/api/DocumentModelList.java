/*
 * Stand-in of the host's list of documents (not the real one): a list with the total size of the
 * query that produced it.
 */
package org.nuxeo.ecm.core.api;

import java.util.List;

public interface DocumentModelList extends List<DocumentModel> {

    long totalSize();
}
