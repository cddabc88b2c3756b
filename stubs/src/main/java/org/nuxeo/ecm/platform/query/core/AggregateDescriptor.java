/*
 * Stand-in of the host's aggregate descriptor (not the real one): a plain AggregateDefinition.
 */
package org.nuxeo.ecm.platform.query.core;

import org.nuxeo.ecm.platform.query.api.AggregateDefinition;

/**
 * Keeps only the id, type and document field, with none of the properties or ranges of the
 * library's descriptor.
 */
public class AggregateDescriptor implements AggregateDefinition {

    private String id, type, documentField;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getDocumentField() {
        return documentField;
    }

    @Override
    public void setDocumentField(String field) {
        this.documentField = field;
    }
}
