/*
 * Stand-in of the host's stream processor contract (not the real one): builds the topology of a
 * contributed stream processor from its options.
 */
package org.nuxeo.runtime.stream;

import java.util.Map;

import org.nuxeo.lib.stream.computation.Topology;

public interface StreamProcessorTopology {

    Topology getTopology(Map<String, String> options);
}
