/*
 * Stand-in of the host's computation context (not the real one): which computation reads which
 * stream partition; the stand-in checkpoints after each processed batch.
 */
package org.nuxeo.lib.stream.computation;

public class ComputationContext {

    private final String computationName;

    private final String inputStream;

    private final int partition;

    public ComputationContext(String computationName, String inputStream, int partition) {
        this.computationName = computationName;
        this.inputStream = inputStream;
        this.partition = partition;
    }

    public String getComputationName() {
        return computationName;
    }

    /** The stand-in checkpoints after every batch, so this only notes the request. */
    public void askForCheckpoint() {
    }

    @Override
    public String toString() {
        return "ComputationContext{" + computationName + ", " + inputStream + "-" + partition + "}";
    }
}
