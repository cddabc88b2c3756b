/*
 * Stand-in of the host's document property (not the real one): the schema type of one xpath of a
 * document model.
 */
package org.nuxeo.ecm.core.api.model;

import org.nuxeo.ecm.core.schema.types.Type;

public class Property {

    private final Type type;

    public Property(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    /** Does nothing here: a modified property is written on save whatever this flag says. */
    public void setForceDirty(boolean forceDirty) {
    }
}
