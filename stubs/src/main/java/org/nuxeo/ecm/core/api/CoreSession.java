/*
 * Stand-in of the host's repository session (not the real one): implemented by
 * org.nuxeo.standin.RepositorySession over the stand-in's in-memory repository. Writes apply at once
 * (save() has nothing left to do); documents returned are detached copies bound to this session.
 */
package org.nuxeo.ecm.core.api;

import java.util.List;

public interface CoreSession {

    NuxeoPrincipal getPrincipal();

    String getRepositoryName();

    /** A new model of that type, with no parent or name yet. */
    DocumentModel createDocumentModel(String typeName);

    /** A new model of that type, to be created under parentPath with that name. */
    DocumentModel createDocumentModel(String parentPath, String name, String typeName);

    /** Stores a new document (the parent must exist); the passed model gets its id; returns a fresh copy. */
    DocumentModel createDocument(DocumentModel model);

    /** Stores new documents keeping their ids (generated when missing): all of them or none. */
    void importDocuments(List<DocumentModel> docModels);

    /** Writes the changed properties and facets of a stored document; returns a fresh copy. */
    DocumentModel saveDocument(DocumentModel doc);

    DocumentModel getDocument(DocumentRef ref);

    DocumentModelList getDocuments(DocumentRef[] refs);

    boolean exists(DocumentRef ref);

    /** Removes the document and its descendants. */
    void removeDocument(DocumentRef ref);

    void save();

    DocumentModelList query(String nxql);

    DocumentModelList query(String nxql, int limit);

    /** limit 0 means no limit; totalSize() of the result is the count before limit and offset. */
    DocumentModelList query(String nxql, Filter filter, long limit, long offset, boolean countTotal);

    /** Rows keyed by the selected names ("ecm:uuid" for SELECT *). */
    IterableQueryResult queryAndFetch(String query, String queryType, Object... params);
}
