/*
 * Rolls back import reports in bulk by passing each batch of ids to the
 * StreamImporter.RollbackImport automation operation. The computation logs in as the configured
 * importer user, or as the system user when that name is empty. It then runs the operation inside
 * a fresh transaction and saves the session. Every error is caught and logged, so a failing batch
 * never raises out of compute.
 */
package com.melvodor.nuxeo.importer.action;

import com.melvodor.nuxeo.importer.ImporterConstants;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.core.bulk.action.computation.AbstractBulkComputation;
import org.nuxeo.lib.stream.computation.Topology;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.api.login.NuxeoLoginContext;
import org.nuxeo.runtime.stream.StreamProcessorTopology;
import org.nuxeo.runtime.transaction.TransactionHelper;

/**
 * Rolls back the import reports given to the bulk action
 */
@Log4j2
public class MassRollbackAction implements StreamProcessorTopology {
    public static final String ACTION_NAME = "massRollbackAction";
    public static final String ACTION_FULL_NAME = "bulk/" + ACTION_NAME;

    @Override
    public Topology getTopology(Map<String, String> options) {
        return Topology.builder()
                .addComputation(MassRollbackAction.MassRollbackComputation::new,
                        Arrays.asList("i1:" + ACTION_FULL_NAME, "o1:bulk/status"))
                .build();
    }

    public static class MassRollbackComputation extends AbstractBulkComputation {

        public MassRollbackComputation() {
            super(ACTION_FULL_NAME);
        }

        @Override
        protected void compute(CoreSession session, List<String> ids, Map<String, Serializable> properties) {
            try {

                AutomationService automationService = Framework.getService(AutomationService.class);

                // Try-with-resources closes the login context once the transaction has ended, so
                // the login lasts only for this rollback.
                try (NuxeoLoginContext cxt = StringUtils.isNotEmpty(ImporterConstants.STREAM_IMPORTER_USER)
                        ? Framework.loginUser(ImporterConstants.STREAM_IMPORTER_USER) : Framework.loginSystem()) {
                    // The check runs only when the JVM has assertions enabled; otherwise no
                    // administrator check is made here.
                    assert NuxeoPrincipal.isCurrentAdministrator();

                    // A new transaction keeps the rollback apart from the transaction the bulk
                    // framework opened for this batch.
                    TransactionHelper.runInNewTransaction(() -> {
                        OperationContext ctx = new OperationContext(session);
                        // The whole id list is the operation input, so all reports in the batch go
                        // through a single call.
                        ctx.setInput(ids);
                        Map<String, Object> params = new HashMap<>();

                        params.put("async", true);

                        try {
                            log.info("Rollback imports {}", ImporterUtils.quote(ids));
                            automationService.run(ctx, "StreamImporter.RollbackImport", params);

                        } catch (Throwable e) {
                            log.error("Failed to rollback report {}", ImporterUtils.quote(ids), e);
                        }

                        // Runs even when the operation threw, since that error is caught just
                        // above.
                        session.save();
                    });
                }
            } catch (Throwable e) {
                // Catches failures of the login and of the transaction itself, including errors
                // thrown from the save.
                log.error("Can not rollback imports", e);
            }
        }
    }
}
