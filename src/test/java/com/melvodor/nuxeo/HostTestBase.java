package com.melvodor.nuxeo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.standin.Background;
import org.nuxeo.standin.Host;
import org.nuxeo.standin.Login;

/**
 * Boots the host stand-in once per test JVM with the plug-in deployed: schedules off (tests fire
 * events themselves), SMTP and S3 replacements on test ports (moved by -Dtest.port.offset=N).
 */
public abstract class HostTestBase {

    protected static CoreSession session;

    static {
        int offset = Integer.getInteger("test.port.offset", 0);
        Host.start(Map.of("standin.scheduler.start", "false", "mail.transport.port", String.valueOf(3125 + offset),
                "nuxeo.s3storage.endpoint", "http://localhost:" + (9421 + offset), "limu.vocab.cache.expiration", "0"));
        session = CoreInstance.getCoreSession(null, Login.principal("Administrator"));
    }

    /** Runs an operation as the given user, with an input and name/value params. */
    protected static Object runAs(String user, String operationId, Object input, Object... params) throws Exception {
        CoreSession userSession = CoreInstance.getCoreSession(null, Login.principal(user));
        try (var login = Login.login(userSession.getPrincipal()); var ctx = new OperationContext(userSession)) {
            if (input != null) {
                ctx.setInput(input);
            }
            Map<String, Object> map = new java.util.HashMap<>();
            for (int i = 0; i < params.length; i += 2) {
                map.put((String) params[i], params[i + 1]);
            }
            return Framework.getService(AutomationService.class).run(ctx, operationId, map);
        }
    }

    protected static Object run(String operationId, Object input, Object... params) throws Exception {
        return runAs("Administrator", operationId, input, params);
    }

    /** Writes a CSV file under a fresh temporary folder and returns its path. */
    protected static String csv(String name, String content) throws IOException {
        Path file = Files.createTempDirectory("limu").resolve(name);
        Files.writeString(file, content);
        return file.toString();
    }

    /** Registers a CSV (written by csv) as a pending import into /default-domain/workspaces. */
    protected static DocumentModel register(String name, String content) throws Exception {
        return (DocumentModel) run("StreamImporter.CreatePendingImportOperation", null, "csvFilePath", csv(name, content),
                "parentPath", "/default-domain/workspaces");
    }

    /** Registers a CSV, processes it and waits until its lines are written; returns the report reloaded. */
    protected static DocumentModel importCsv(String name, String content) throws Exception {
        DocumentModel report = register(name, content);
        run("StreamImporter.ProcessPendingImportOperation", report);
        awaitIdle();
        return reload(report);
    }

    /** Waits until works, bulk commands and streams are idle. */
    protected static void awaitIdle() {
        assertTrue(Background.awaitIdle(Duration.ofSeconds(60)), "background work still running");
    }

    protected static DocumentModel reload(DocumentModel doc) {
        return session.getDocument(new IdRef(doc.getId()));
    }

    protected static Serializable prop(DocumentModel doc, String xpath) {
        return reload(doc).getPropertyValue(xpath);
    }
}
