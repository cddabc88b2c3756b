/*
 * Wires the importer's stream topology, in which one document-writing computation, named from
 * configuration, consumes the configured import queue.
 */
package com.melvodor.nuxeo.importer.processor;

import com.melvodor.nuxeo.importer.processor.computation.DocumentWriterComputation;
import com.melvodor.nuxeo.importer.utils.StreamImporterConfig;

import java.util.Collections;
import java.util.Map;

import org.nuxeo.lib.stream.computation.Topology;
import org.nuxeo.runtime.stream.StreamProcessorTopology;

public class StreamDocumentProcessor implements StreamProcessorTopology {

    @Override
    public Topology getTopology(Map<String, String> settings) {
        // The "i1:" prefix binds the queue as the computation's first input stream; the supplier
        // lets the framework build a new computation instance whenever it needs one.
        return Topology.builder()
                .addComputation(
                        () -> new DocumentWriterComputation(StreamImporterConfig.getStreamImporterComputationName()),
                        Collections.singletonList("i1:" + StreamImporterConfig.getStreamImporterQueueName()))
                .build();
    }
}
