/*
 * Wraps one DocumentModel, reading and writing Dublin Core properties in memory and persisting
 * them through the CoreSession taken from the document at construction. Setters only change the
 * model; nothing reaches the repository until save or saveAtomically runs, and save swaps in the
 * returned model so later calls see stored state. Static helpers find documents by path, create
 * missing ones, and count NXQL matches by core query or through the Document.GetFieldAggregates
 * operation.
 */
package com.melvodor.nuxeo.adapter;

import com.google.common.collect.ImmutableMap;
import com.melvodor.nuxeo.CoreUtils;
import com.melvodor.nuxeo.importer.ImporterConstants;
import com.melvodor.nuxeo.operation.GetFieldAggregates;
import com.melvodor.nuxeo.utils.NuxeoUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.nuxeo.common.utils.Path;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentNotFoundException;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.cluster.ClusterService;

@Log4j2
public class LimuAdapterTemplate {
    /**
     * Taken from the document once in the constructor; reloadDoc and save use it, while getSession
     * asks the current doc again.
     */
    protected CoreSession session;
    @Getter
    protected DocumentModel doc;
    public static int NO_LIMIT = 0; // Means unlimited
    /**
     * Asks query to compute the total match count, which count then reads via totalSize.
     */
    public static boolean COUNT_TOTAL = true;

    public LimuAdapterTemplate(DocumentModel doc) {
        this.doc = doc;
        session = doc.getCoreSession();
    }

    public void reloadDoc() {
        // Replaces the wrapped model with a fresh repository copy, dropping any unsaved property
        // changes.
        doc = session.getDocument(doc.getRef());
    }

    public void save() {
        // A null id means the model was never stored, so it is created instead of updated; either
        // way the field takes the returned model, which carries the id and path.
        if (doc.getId() != null) {
            doc = session.saveDocument(doc);
        } else {
            doc = session.createDocument(doc);
        }
    }

    public DocumentRef getRef() {
        return doc == null ? null : doc.getRef();
    }

    public String getRefAsString() {
        DocumentRef ref = getRef();
        return ref == null ? null : getRef().toString();
    }

    public String getCreator() {
        return (String) doc.getPropertyValue("dc:creator");
    }

    public void setCreator(String value) {
        doc.setPropertyValue("dc:creator", value);
    }

    public String getTitle() {
        return (String) doc.getPropertyValue(ImporterConstants.DC_TITLE);
    }

    public void setTitle(String value) {
        doc.setPropertyValue(ImporterConstants.DC_TITLE, value);
    }


    public String getLastContributor() {
        return (String) doc.getPropertyValue("dc:lastContributor");
    }

    public void setLastContributor(String value) {
        doc.setPropertyValue("dc:lastContributor", value);
    }

    public Calendar getCreated() {
        return (Calendar) doc.getPropertyValue(ImporterConstants.DC_CREATED);
    }

    public void setCreated(Calendar value) {
        doc.setPropertyValue(ImporterConstants.DC_CREATED, value);
    }


    public Calendar getModified() {
        return (Calendar) doc.getPropertyValue("dc:modified");
    }

    public void setModified(Calendar value) {
        doc.setPropertyValue("dc:modified", value);
    }

    public List<String> getContributors() {
        String[] values = (String[]) doc.getPropertyValue("dc:contributors");
        if (values == null) {
            return null;
        }
        // Copies into a LinkedList so callers can add or remove entries without touching the array
        // held by the document; null when the property is unset.
        return new LinkedList<>(Arrays.asList(values));
    }

    public void setContributors(Collection<String> value) {
        if (value == null) {
            doc.setPropertyValue("dc:contributors", null);
        } else {
            doc.setPropertyValue("dc:contributors", value.toArray());
        }
    }


    /**
     * Returns null instead of throwing when nothing exists at the path; other lookup failures
     * still propagate.
     */
    public static DocumentModel getDocByPath(CoreSession session, String path) {
        try {
            return session.getDocument(new PathRef(path));
        } catch (DocumentNotFoundException e) {
            // doc does not exist
        }
        return null;
    }

    public static DocumentModel getDocByPathOrCreate(CoreSession session, String path, String type, String name) {
        DocumentModel doc = getDocByPath(session, path);
        if (doc != null) {
            return doc;
        }
        Path nuxeoPath = NuxeoUtils.nuxeoPath(path);
        // The parent is the path minus its last segment and must already exist; name serves as
        // both document name and title, and session.save commits the creation at once.
        doc = session.createDocumentModel(nuxeoPath.removeLastSegments(1).toString(), name, type);
        doc.setPropertyValue(ImporterConstants.DC_TITLE, name);
        doc = session.createDocument(doc);
        session.save();
        return doc;
    }

    public static long count(CoreSession session, String nxql) {
        return session.query(nxql, null, NO_LIMIT, 0, COUNT_TOTAL).totalSize();
    }

    public static long countUsingSearch(CoreSession session, String nxql) {
        // Counts through the Document.GetFieldAggregates operation instead of a core query, taking
        // the count from its result.
        GetFieldAggregates.AggRes res =
                (GetFieldAggregates.AggRes) CoreUtils.callOperation(session,
                        "Document.GetFieldAggregates", ImmutableMap.of("query", nxql));
        return res.getCount();
    }

    public long count(String query) {
        return count(session, query);
    }

    public String getPath() {
        return doc.getPathAsString();
    }

    /*
     * - Returns the name of the immediate parent folder by parsing the path
     */
    public String getSubFolder() {
        // Drops the last segment, then takes the new last one, so "/domain/ws/doc" gives "ws".
        return NuxeoUtils.nuxeoPath(getPath()).removeLastSegments(1).lastSegment();
    }

    public CoreSession getSession() {
        // Reads the session from the currently wrapped doc, not from the session field.
        return doc.getCoreSession();
    }

    public String getString(String property) {
        return (String) doc.getPropertyValue(property);
    }

    public Long getLong(String property) {
        return (Long) doc.getPropertyValue(property);
    }

    public Calendar getDate(String property) {
        return (Calendar) doc.getPropertyValue(property);
    }

    public void saveAtomically() {
        ClusterService clusterService = Framework.getService(ClusterService.class);
        if (clusterService == null) {
            save();
        } else {
            // With a ClusterService, save runs under a cluster-wide lock keyed by class name plus
            // document id, tried for up to 30 seconds with the lock polled every 200 ms, so two
            // nodes saving one document don't interleave; without the service it saves directly.
            clusterService.runAtomically(
                    getClass().getName() + doc.getId(),
                    Duration.ofSeconds(30),
                    Duration.ofMillis(200),
                    this::save);
        }
    }
}
