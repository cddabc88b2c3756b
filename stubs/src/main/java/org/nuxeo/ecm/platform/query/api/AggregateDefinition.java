/*
 * Stand-in of the host's aggregate definition (not the real one): id, type and document field.
 */
package org.nuxeo.ecm.platform.query.api;

public interface AggregateDefinition {

    String getId();

    void setId(String id);

    String getType();

    void setType(String type);

    String getDocumentField();

    void setDocumentField(String field);
}
