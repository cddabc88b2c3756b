/*
 * Purges batches of imported documents handed over by the bulk framework and logs timing for each
 * batch. Each batch first drops ids that no longer exist, then tries one purge through the trash
 * service. On any failure it removes the remaining documents one at a time and saves. A counter
 * shared by all instances numbers the batches so log lines can be matched up.
 */
package com.melvodor.nuxeo.importer.action;

import com.melvodor.nuxeo.importer.utils.ImporterUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentNotFoundException;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.api.trash.TrashService;
import org.nuxeo.ecm.core.bulk.action.computation.AbstractBulkComputation;
import org.nuxeo.lib.stream.computation.Topology;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.stream.StreamProcessorTopology;

/**
 * Purges the imported documents given to the bulk action
 */
@Log4j2
public class DeleteImportedDocumentAction implements StreamProcessorTopology {

    public static final String ACTION_NAME = "deleteImportedDocumentAction";
    public static final String ACTION_FULL_NAME = "bulk/" + ACTION_NAME;

    @Override
    public Topology getTopology(Map<String, String> options) {
        return Topology.builder()
                .addComputation(DeleteImportedDocumentAction.DeleteDocumentComputation::new,
                        Arrays.asList("i1:" + ACTION_FULL_NAME, "o1:bulk/status"))
                .build();
    }


    /**
     * Shared by every computation instance and thread, so batch numbers are unique within the JVM
     * but not consecutive for any one thread.
     */
    private static final AtomicLong counter = new AtomicLong();

    public static class DeleteDocumentComputation extends AbstractBulkComputation {

        public DeleteDocumentComputation() {
            super(ACTION_FULL_NAME);
        }

        @Override
        protected void compute(CoreSession session, List<String> ids, Map<String, Serializable> properties) {
            long t1 = System.currentTimeMillis();
            // Ids whose documents are already gone are filtered out, so a rerun over a
            // half-deleted batch does not trip on them; they are reported as skipped.
            List<DocumentRef> refs = ids.stream().map(IdRef::new).map(DocumentRef.class::cast).filter(session::exists).toList();
            long thread = ImporterUtils.getThreadN();
            long run = counter.incrementAndGet();


            int batchSize = ids.size();
            long failed = 0;
            TrashService trashService = Framework.getService(TrashService.class);

            int skipped = ids.size() - refs.size();
            try {
                trashService.purgeDocuments(session, refs);
            } catch (Exception e) {
                log.error("Can not delete batch {} of {} imported documents, restarting one by one", run, batchSize, e);

                long idx = 0;
                // A missing document counts as failed with no log line; any other error is logged
                // with its position and the loop goes on, so one bad document never stops the
                // rest.
                for (DocumentRef ref : refs) {
                    try {
                        idx++;
                        session.removeDocument(ref);
                    } catch (DocumentNotFoundException ex) {
                        failed++;
                    } catch (Exception r) {
                        log.error("Can not delete {}/{} doc for batch {}", idx, ids.size(), run, r);
                        failed++;
                    }
                }
                session.save();

            }
            long t2 = System.currentTimeMillis();
            // Elapsed milliseconds rounded to tenths of a second: 2345 ms gives round(23.45)=23,
            // then 2.3.
            double period = Math.round((t2 - t1) / 100.0) / 10.0;
            // Whole documents per second, where the +1 keeps the divisor above zero for a batch
            // under a millisecond: 500 ids in 2000 ms gives 500000 / 2001 = 249.
            long docsSec = Math.round(ids.size() * 1000L)/(t2 - t1 + 1);
            if (failed == 0)
                log.debug("thread {}, Deleted batch {} of {} documents in {} s, skipped {}, {}/sec", thread, run, ids.size(), period, skipped, docsSec);
            else
                log.debug("thread {}, Deleted batch {} of {} documents in {} s, failed {}, skipped {}, {}/sec", thread, run, ids.size(), period, failed, skipped, docsSec);
        }

    }
}
