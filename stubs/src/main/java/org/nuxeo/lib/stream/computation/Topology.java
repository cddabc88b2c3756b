/*
 * Stand-in of the host's stream topology (not the real one): computations, each made by a
 * supplier, with their stream mappings "i<n>:<stream>" (inputs) and "o<n>:<stream>" (outputs).
 */
package org.nuxeo.lib.stream.computation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class Topology {

    /** One computation of the topology and its stream mappings. */
    public record Node(Supplier<? extends AbstractComputation> supplier, List<String> streams) {

        /** The input streams, from the "i<n>:<stream>" mappings. */
        public List<String> inputs() {
            return streams.stream().filter(s -> s.startsWith("i") && s.indexOf(':') > 0)
                    .map(s -> s.substring(s.indexOf(':') + 1)).toList();
        }
    }

    private final List<Node> nodes;

    private Topology(List<Node> nodes) {
        this.nodes = List.copyOf(nodes);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Node> getNodes() {
        return nodes;
    }

    public static class Builder {

        private final List<Node> nodes = new ArrayList<>();

        public Builder addComputation(Supplier<? extends AbstractComputation> supplier, List<String> streams) {
            nodes.add(new Node(supplier, List.copyOf(streams)));
            return this;
        }

        public Topology build() {
            return new Topology(nodes);
        }
    }
}
