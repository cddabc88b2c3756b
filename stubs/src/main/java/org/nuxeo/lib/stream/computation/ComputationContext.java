/*
 * Stand-in of the host's computation context (not the real one): which computation reads which
 * stream partition; the stand-in checkpoints after each processed batch.
 */
package org.nuxeo.lib.stream.computation;

public record ComputationContext(String computationName, String inputStream, int partition) {
}
