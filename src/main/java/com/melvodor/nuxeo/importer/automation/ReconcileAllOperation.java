/*
 * Submits one bulk command of the reconcile action over every report still due to reconcile, as the
 * importer user. With async the command id is returned at once; otherwise the operation first waits
 * for the command, up to the rollback wait window, as RollbackImportOperation does.
 */
package com.melvodor.nuxeo.importer.automation;

import com.melvodor.nuxeo.importer.ImporterConstants;
import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.importer.utils.StreamImporterConfig;
import com.melvodor.nuxeo.utils.NuxeoUtils;

import java.time.Duration;

import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.bulk.BulkService;
import org.nuxeo.ecm.core.bulk.message.BulkCommand;

@Log4j2
@Operation(id = ReconcileAllOperation.ID, category = "Services", label = "Reconcile all running CSV imports", description = "")
public class ReconcileAllOperation {

    public static final String ID = "StreamImporter.ReconcileAll";

    @Context
    protected OperationContext ctx;

    @Context
    protected BulkService bulkService;

    @Param(name = "async", required = false)
    protected Boolean async = false;

    @OperationMethod
    public String run() throws InterruptedException {
        NuxeoUtils.checkAccess(ctx);
        BulkCommand command = new BulkCommand.Builder(ImporterConstants.ACTION_RECONCILE_IMPORT,
                LimuImportReportAdapter.queryImportsDueToReconcile(), StreamImporterConfig.getStreamImporterUser()).build();
        String commandId = bulkService.submit(command);
        log.info("Reconcile bulk command {} submitted, async={}", commandId, async);
        if (!Boolean.TRUE.equals(async)) {
            bulkService.await(commandId, Duration.ofMinutes(StreamImporterConfig.getRollbackMaxWaitMin()));
        }
        return commandId;
    }
}
