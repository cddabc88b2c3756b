/*
 * Stand-in of the host's base computation (not the real one): a named computation reading
 * nbInputStreams streams and writing nbOutputStreams streams.
 */
package org.nuxeo.lib.stream.computation;

public abstract class AbstractComputation {

    private final String name;

    private final int nbInputStreams;

    private final int nbOutputStreams;

    protected AbstractComputation(String name, int nbInputStreams, int nbOutputStreams) {
        this.name = name;
        this.nbInputStreams = nbInputStreams;
        this.nbOutputStreams = nbOutputStreams;
    }

    public String getName() {
        return name;
    }

    public int getNbInputStreams() {
        return nbInputStreams;
    }

    public int getNbOutputStreams() {
        return nbOutputStreams;
    }
}
