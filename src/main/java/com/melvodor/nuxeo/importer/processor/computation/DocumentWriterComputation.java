/*
 * Stream computation that decodes each batch of records into line beans and hands them to
 * DocumentCreation. Records that fail to decode are logged and dropped, and a batch counter tags
 * the log lines.
 */
package com.melvodor.nuxeo.importer.processor.computation;

import com.melvodor.nuxeo.importer.transformer.EncodeDecode;
import com.melvodor.nuxeo.importer.transformer.bean.LineBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.log4j.Log4j2;

import org.nuxeo.lib.stream.computation.AbstractBatchComputation;
import org.nuxeo.lib.stream.computation.ComputationContext;
import org.nuxeo.lib.stream.computation.Record;

@Log4j2
public class DocumentWriterComputation extends AbstractBatchComputation {

    /**
     * Static, so the counter is shared by all instances and threads of this computation; it only
     * labels log messages.
     */
    private static final AtomicLong batchNumber = new AtomicLong();

    public DocumentWriterComputation(String computationName) {
        // One input stream and one output stream; nothing is written to the output here.
        super(computationName, 1, 1);
    }

    @Override
    protected void batchProcess(ComputationContext context, String inputStreamName, List<Record> records) {
        Long batchId = batchNumber.incrementAndGet();
        List<LineBean> beans = new ArrayList<>(records.size());
        for (var record : records) {
            // A bad record is skipped rather than failing the batch, so the other records in the
            // same batch are still imported.
            try {
                beans.add(EncodeDecode.decodeRecord.apply(record));
            } catch (Throwable decodeExc) {
                // No retry for the lost messages.
                log.error("stream decoding error for batchID [{}]. Batch size [{}] {}",
                        batchId, records.size(), record, decodeExc);
            }
        }
        DocumentCreation.createDocuments(beans);
    }

    @Override
    public void batchFailure(ComputationContext context, String inputStreamName, List<Record> records) {
        log.error("Unexpected batch failure ({}) ({})", context.toString(), records.size());
    }
}
