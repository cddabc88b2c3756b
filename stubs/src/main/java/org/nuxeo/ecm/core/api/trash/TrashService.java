/*
 * Stand-in of the host's trash service (not the real one): trashing marks documents
 * (ecm:isTrashed), purging removes them with their children.
 */
package org.nuxeo.ecm.core.api.trash;

import java.util.List;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentRef;

public interface TrashService {

    void trashDocument(DocumentModel doc);

    boolean isTrashed(CoreSession session, DocumentRef ref);

    void purgeDocuments(CoreSession session, List<DocumentRef> refs);
}
