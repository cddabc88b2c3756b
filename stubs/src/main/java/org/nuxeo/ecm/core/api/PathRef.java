/*
 * Stand-in of the host's reference of a document by path (not the real one).
 */
package org.nuxeo.ecm.core.api;

public record PathRef(String value) implements DocumentRef {

    @Override
    public int type() {
        return PATH;
    }

    @Override
    public String toString() {
        return value;
    }
}
