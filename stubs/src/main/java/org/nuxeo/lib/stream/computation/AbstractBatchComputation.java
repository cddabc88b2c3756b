/*
 * Stand-in of the host's batch computation (not the real one): the stand-in's stream processor
 * (org.nuxeo.standin.Streams) feeds it batches of records read from one input stream partition;
 * batchProcess handles a batch; when it throws, batchFailure is called and the batch is skipped.
 */
package org.nuxeo.lib.stream.computation;

import java.util.List;

public abstract class AbstractBatchComputation extends AbstractComputation {

    protected AbstractBatchComputation(String name, int nbInputStreams, int nbOutputStreams) {
        super(name, nbInputStreams, nbOutputStreams);
    }

    protected abstract void batchProcess(ComputationContext context, String inputStreamName, List<Record> records);

    protected abstract void batchFailure(ComputationContext context, String inputStreamName, List<Record> records);

    /** Stand-in machinery: processes one batch; on failure calls batchFailure and rethrows. */
    public void processBatch(ComputationContext context, String inputStreamName, List<Record> records) {
        try {
            batchProcess(context, inputStreamName, records);
        } catch (RuntimeException e) {
            batchFailure(context, inputStreamName, records);
            throw e;
        }
    }
}
