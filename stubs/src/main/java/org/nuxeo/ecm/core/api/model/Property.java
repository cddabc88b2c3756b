/*
 * Stand-in of the host's document property (not the real one): a view of one xpath of a document
 * model with its schema type.
 */
package org.nuxeo.ecm.core.api.model;

import java.io.Serializable;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.schema.types.Type;

public class Property implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DocumentModel doc;

    private final String xpath;

    private final Type type;

    private boolean forceDirty;

    public Property(DocumentModel doc, String xpath, Type type) {
        this.doc = doc;
        this.xpath = xpath;
        this.type = type;
    }

    public String getXPath() {
        return xpath;
    }

    public String getName() {
        return xpath.substring(xpath.lastIndexOf('/') + 1).replaceFirst("^.*:", "");
    }

    public Type getType() {
        return type;
    }

    public Serializable getValue() {
        return doc.getPropertyValue(xpath);
    }

    public void setValue(Object value) {
        doc.setPropertyValue(xpath, (Serializable) value);
    }

    public boolean isForceDirty() {
        return forceDirty;
    }

    /** Only a flag here: a modified property is written on save whatever this flag says. */
    public void setForceDirty(boolean forceDirty) {
        this.forceDirty = forceDirty;
    }

    @Override
    public String toString() {
        return xpath + "=" + getValue();
    }
}
