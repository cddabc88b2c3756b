/*
 * Stand-in of the host's document model (not the real one): a detached snapshot of a document
 * (or a new document not stored yet) bound to the session that produced it. Properties are read and
 * written by "prefix:field" or "schema:field" xpaths; changes reach the repository through
 * CoreSession.saveDocument / createDocument / importDocuments.
 */
package org.nuxeo.ecm.core.api;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import org.nuxeo.ecm.core.api.model.Property;

public interface DocumentModel extends Serializable {

    String getId();

    String getName();

    String getType();

    /** dc:title, or the name when there is no title. */
    String getTitle();

    String getPathAsString();

    /** An IdRef once stored, else null. */
    DocumentRef getRef();

    DocumentRef getParentRef();

    CoreSession getCoreSession();

    String getRepositoryName();

    String[] getSchemas();

    boolean hasSchema(String schema);

    Set<String> getFacets();

    boolean hasFacet(String facet);

    /** Adds a facet (and its schemas); false when already there. Saved with the document. */
    boolean addFacet(String facet);

    boolean isFolder();

    boolean isTrashed();

    String getCurrentLifeCycleState();

    /** The value at an xpath; lists of simple values come back as typed arrays. */
    Serializable getPropertyValue(String xpath);

    void setPropertyValue(String xpath, Serializable value);

    Property getProperty(String xpath);

    Property getPropertyObject(String schema, String name);

    Object getProperty(String schemaName, String name);

    void setProperty(String schemaName, String name, Object value);

    /** All fields of a schema (field name without prefix to value; null when unset). */
    Map<String, Object> getProperties(String schemaName);

    void setProperties(String schemaName, Map<String, Object> data);

    void putContextData(String key, Serializable value);

    Serializable getContextData(String key);

    /** The adapter made by the factory contributed for itf, or null; cached per model instance. */
    <T> T getAdapter(Class<T> itf);
}
