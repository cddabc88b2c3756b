/*
 * Wraps Automation operation calls for the stream importer so callers pass a session and a
 * document reference instead of building an OperationContext themselves. Each call opens a
 * context, sets the input, runs a named operation through the AutomationService looked up from the
 * Framework, and casts the result. Checked exceptions escape unchecked through SneakyThrows. It
 * also builds single-threaded executors with named threads.
 */
package com.melvodor.nuxeo.importer.automation.util;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.runtime.api.Framework;

@Log4j2
public class AutomationHelper {

    @SneakyThrows
    public static DocumentModel reconcileImport(CoreSession session, DocumentRef ref) {
        // The context is closed by try-with-resources once the operation has returned its result.
        try (OperationContext ctx = new OperationContext(session)) {
            ctx.setInput(ref);
            log.debug("Reconcile {}", ref);
            return (DocumentModel) Framework.getService(AutomationService.class)
                               .run(ctx, "StreamImporter.ReconcileReport");
        }
    }

    @SneakyThrows
    public static DocumentModel reconcileImport(DocumentModel doc) {
        // Delegates with the document's own session and reference, so the document must be
        // attached to a session.
        return reconcileImport(doc.getCoreSession(), doc.getRef());
    }

    @SneakyThrows
    public static String reconcileAll(CoreSession session) {
        try (OperationContext ctx = new OperationContext(session)) {
            // No input is set; the single parameter async=true is passed and the result is cast to
            // String.
            return (String) Framework.getService(AutomationService.class)
                     .run(ctx, "StreamImporter.ReconcileAll", ImmutableMap.of("async", true));
        }
    }

    public static DocumentModel setToPending(DocumentModel doc) {
        // Passes a null reason, which leaves the parameter map empty.
        return setToPending(doc.getCoreSession(), doc.getRef(), null);
    }

    @SneakyThrows
    public static DocumentModel setToPending(CoreSession session, DocumentRef ref, String reason) {
        try (OperationContext ctx = new OperationContext(session)) {
            ctx.setInput(ref);
            Map<String, Object> params = new HashMap<>();
            // A null or empty reason is left out of the parameters rather than sent as an empty
            // string.
            if (!StringUtils.isEmpty(reason)) {
                params.put("reason", reason);
            }
            log.debug("Set to pending {}", ref);
            return (DocumentModel) Framework.getService(AutomationService.class)
                               .run(ctx, "StreamImporter.SetToPending", params);
        }
    }

    public static ExecutorService createExecutor(String name) {
        // Each executor runs its tasks on one thread, and every thread it creates gets the same
        // name.
        return Executors.newSingleThreadExecutor(r -> new Thread(r, name));
    }

}
