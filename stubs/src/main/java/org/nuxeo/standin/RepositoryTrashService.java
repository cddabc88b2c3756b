/*
 * Host stand-in (not the real trash service): trashing sets the ecm:isTrashed flag of a stored
 * document; purging removes the documents and their descendants.
 */
package org.nuxeo.standin;

import java.util.List;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.trash.TrashService;

public class RepositoryTrashService implements TrashService {

    @Override
    public void trashDocument(DocumentModel doc) {
        Repository.get().setTrashed(doc.getRef(), true);
    }

    @Override
    public boolean isTrashed(CoreSession session, DocumentRef ref) {
        return Repository.get().isTrashed(ref);
    }

    @Override
    public void purgeDocuments(CoreSession session, List<DocumentRef> refs) {
        Repository.get().remove(refs);
    }
}
