/*
 * Stand-in of the host's reference of a document by path (not the real one).
 */
package org.nuxeo.ecm.core.api;

import java.io.Serializable;

public class PathRef implements DocumentRef {

    private static final long serialVersionUID = 1L;

    public final String value;

    public PathRef(String value) {
        this.value = value;
    }

    public PathRef(String parentPath, String name) {
        this(parentPath == null ? name : parentPath.endsWith("/") ? parentPath + name : parentPath + "/" + name);
    }

    @Override
    public int type() {
        return PATH;
    }

    @Override
    public Serializable reference() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PathRef r && java.util.Objects.equals(value, r.value);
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
