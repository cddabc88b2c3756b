/*
 * Host stand-in (not the real session): a CoreSession of a principal on the stand-in's in-memory
 * repository (org.nuxeo.standin.Repository). No access control: every session sees every document.
 */
package org.nuxeo.standin;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.Filter;
import org.nuxeo.ecm.core.api.IterableQueryResult;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.core.api.impl.DocumentModelImpl;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;

/**
 * Reads, writes and queries go to the shared in-memory Repository with this session passed along,
 * and create and save accept only DocumentModelImpl instances, refusing any other model with a
 * NuxeoException.
 */
public class RepositorySession implements CoreSession {

    private final NuxeoPrincipal principal;

    private final Repository repository = Repository.get();

    public RepositorySession(NuxeoPrincipal principal) {
        this.principal = principal;
    }

    @Override
    public NuxeoPrincipal getPrincipal() {
        return principal;
    }

    @Override
    public String getRepositoryName() {
        // The name is fixed at "default" whatever repository is meant, whereas a real Nuxeo
        // session reports the name of the repository it was opened on.
        return "default";
    }

    @Override
    public DocumentModel createDocumentModel(String typeName) {
        return createDocumentModel(null, null, typeName);
    }

    @Override
    public DocumentModel createDocumentModel(String parentPath, String name, String typeName) {
        if (!Schemas.hasType(typeName)) {
            throw new NuxeoException("Unknown document type: " + typeName);
        }
        DocumentModelImpl m = new DocumentModelImpl(parentPath, name, typeName);
        m.setCoreSession(this);
        return m;
    }

    private static DocumentModelImpl impl(DocumentModel doc) {
        if (doc instanceof DocumentModelImpl m) {
            return m;
        }
        throw new NuxeoException("Not a document model of this repository: " + doc);
    }

    @Override
    public DocumentModel createDocument(DocumentModel model) {
        return repository.create(impl(model), this);
    }

    @Override
    public void importDocuments(List<DocumentModel> docModels) {
        repository.importDocuments(docModels, this);
    }

    @Override
    public DocumentModel saveDocument(DocumentModel doc) {
        return repository.save(impl(doc), this);
    }

    @Override
    public DocumentModel getDocument(DocumentRef ref) {
        return repository.load(ref, this);
    }

    @Override
    public DocumentModelList getDocuments(DocumentRef[] refs) {
        DocumentModelListImpl list = new DocumentModelListImpl();
        for (DocumentRef ref : refs) {
            list.add(getDocument(ref));
        }
        return list;
    }

    @Override
    public boolean exists(DocumentRef ref) {
        return repository.exists(ref);
    }

    @Override
    public void removeDocument(DocumentRef ref) {
        repository.remove(List.of(ref));
    }

    @Override
    public void save() {
        // writes are applied at once
    }

    @Override
    public DocumentModelList query(String nxql) {
        return query(nxql, null, 0, 0, false);
    }

    @Override
    public DocumentModelList query(String nxql, int limit) {
        return query(nxql, null, limit, 0, false);
    }

    /** The total size is always counted; filters are not supported (the plug-in passes none). */
    @Override
    public DocumentModelList query(String nxql, Filter filter, long limit, long offset, boolean countTotal) {
        if (filter != null) {
            throw new NuxeoException("Query filters are not supported by the stand-in");
        }
        return repository.query(nxql, limit, offset, this);
    }

    @Override
    public IterableQueryResult queryAndFetch(String query, String queryType, Object... params) {
        if (queryType != null && !"NXQL".equalsIgnoreCase(queryType)) {
            throw new NuxeoException("Unsupported query type: " + queryType);
        }
        List<Map<String, Serializable>> rows = repository.queryAndFetch(query);
        return rows::iterator;
    }

    @Override
    public String toString() {
        return "RepositorySession(" + principal.getName() + ")";
    }
}
