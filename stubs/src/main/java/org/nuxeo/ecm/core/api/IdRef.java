/*
 * Stand-in of the host's reference of a document by id (not the real one).
 */
package org.nuxeo.ecm.core.api;

import java.io.Serializable;

public class IdRef implements DocumentRef {

    private static final long serialVersionUID = 1L;

    public final String value;

    public IdRef(String value) {
        this.value = value;
    }

    @Override
    public int type() {
        return ID;
    }

    @Override
    public Serializable reference() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IdRef r && java.util.Objects.equals(value, r.value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
