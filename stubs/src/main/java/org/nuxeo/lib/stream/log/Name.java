/*
 * Stand-in of the host's log name (not the real one): the urn "namespace/name" (or "name" without a
 * namespace) of a log.
 */
package org.nuxeo.lib.stream.log;

public final class Name {

    private final String urn;

    private Name(String urn) {
        this.urn = urn;
    }

    public static Name ofUrn(String urn) {
        return new Name(urn);
    }

    public String getUrn() {
        return urn;
    }

    @Override
    public String toString() {
        return urn;
    }
}
