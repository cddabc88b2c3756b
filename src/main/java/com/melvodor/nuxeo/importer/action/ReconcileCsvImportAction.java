/*
 * Reconciles import reports in bulk by running the StreamImporter.ReconcileReport automation
 * operation once for each document id in a batch. Ids arrive on the action's stream and progress
 * goes to the bulk status stream. The work uses the batch's own session, with no separate login
 * and no explicit save.
 */
package com.melvodor.nuxeo.importer.action;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.bulk.action.computation.AbstractBulkComputation;
import org.nuxeo.lib.stream.computation.Topology;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.stream.StreamProcessorTopology;

/**
 * Runs reconciliation on import reports
 */
@Log4j2
public class ReconcileCsvImportAction implements StreamProcessorTopology {

    public static final String ACTION_NAME = "reconcileCsvImportAction";
    public static final String ACTION_FULL_NAME = "bulk/" + ACTION_NAME;

    @Override
    public Topology getTopology(Map<String, String> options) {
        return Topology.builder()
                .addComputation(ReconcileCsvImportAction.ReconcileCsvImportActionComputation::new,
                        Arrays.asList("i1:" + ACTION_FULL_NAME, "o1:bulk/status"))
                .build();
    }

    public static class ReconcileCsvImportActionComputation extends AbstractBulkComputation {

        public ReconcileCsvImportActionComputation() {
            super(ACTION_FULL_NAME);
        }

        @Override
        protected void compute(CoreSession session, List<String> ids, Map<String, Serializable> properties) {

            var automationService = Framework.getService(AutomationService.class);

            // Each id gets its own operation context so inputs stay apart. A failure on one report
            // is logged and the loop moves on, so the rest of the batch still runs.
            for (var docId : ids) {
                OperationContext ctx = new OperationContext(session);
                ctx.setInput(docId);
                try {
                    automationService.run(ctx, "StreamImporter.ReconcileReport");
                } catch (Throwable e) {
                    log.error("Failed to reconcile report for doc {}", docId, e);
                }
            }
        }
    }
}
