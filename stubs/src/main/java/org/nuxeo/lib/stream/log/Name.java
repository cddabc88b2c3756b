/*
 * Stand-in of the host's log name (not the real one): a namespace and a name, written as the urn
 * "namespace/name" (or "name" without a namespace).
 */
package org.nuxeo.lib.stream.log;

import java.util.Objects;

public final class Name {

    private final String namespace;

    private final String name;

    private Name(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public static Name of(String namespace, String name) {
        return new Name(namespace == null || namespace.isEmpty() ? null : namespace, name);
    }

    public static Name ofUrn(String urn) {
        int slash = urn.indexOf('/');
        return slash < 0 ? new Name(null, urn) : of(urn.substring(0, slash), urn.substring(slash + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public String getUrn() {
        return namespace == null ? name : namespace + "/" + name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Name other && Objects.equals(namespace, other.namespace) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return getUrn().hashCode();
    }

    @Override
    public String toString() {
        return getUrn();
    }
}
