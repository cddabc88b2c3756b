/*
 * Stand-in of the host's base computation (not the real one): a named computation reading
 * nbInputStreams streams and writing nbOutputStreams streams (the stand-in keeps only the name).
 */
package org.nuxeo.lib.stream.computation;

public abstract class AbstractComputation {

    private final String name;

    protected AbstractComputation(String name, int nbInputStreams, int nbOutputStreams) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
