/*
 * Stand-in of the host's trash service (not the real one): purging removes documents with their
 * children.
 */
package org.nuxeo.ecm.core.api.trash;

import java.util.List;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentRef;

public interface TrashService {

    void purgeDocuments(CoreSession session, List<DocumentRef> refs);
}
