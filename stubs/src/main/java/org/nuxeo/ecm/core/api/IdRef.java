/*
 * Stand-in of the host's reference of a document by id (not the real one).
 */
package org.nuxeo.ecm.core.api;

public record IdRef(String value) implements DocumentRef {

    @Override
    public int type() {
        return ID;
    }

    @Override
    public String toString() {
        return value;
    }
}
