/*
 * Stand-in of the host's REST API (not the real one), on the JDK's HTTP server, port nuxeo.http.port
 * (0 = any free port): Basic authentication against the user manager, then
 *   POST /nuxeo/api/v1/automation/{operationId}  {"input": "doc:/path"|"doc:<id>"|"docs:<id>,<id>"|"<id>"|"/path", "params": {...}}
 *   GET  /nuxeo/api/v1/path/{path}, GET /nuxeo/api/v1/id/{id}
 *   GET  /nuxeo/api/v1/search/lang/NXQL/execute?query=...
 * each run as the authenticated user, in a transaction, with a core session of the user.
 * Documents answer as {"entity-type":"document",...}, lists as {"entity-type":"documents","entries":[...]},
 * blobs as their bytes, strings as text, other objects as JSON, errors as {"entity-type":"exception",...}.
 */
package org.nuxeo.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.DocumentNotFoundException;
import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.api.login.NuxeoLoginContext;
import org.nuxeo.runtime.transaction.TransactionHelper;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves a small part of the host's REST API: handle authenticates each request with Basic
 * credentials through the UserManager, serve routes it as that user inside a login context and,
 * when no transaction is running, a transaction it commits afterwards, and result or error turn
 * the outcome into an Answer that handle writes back. The server and the JSON mapper are static
 * and shared by all requests, and repeated start calls return the port of the first server. Unlike
 * the real API, only these route families exist, and other login methods the real API takes, such
 * as tokens, are not read.
 */
public final class RestServer {

    private static final Logger log = LogManager.getLogger(RestServer.class);

    static final String API = "/nuxeo/api/v1/";

    static final ObjectMapper JSON = mapper();

    private static HttpServer server;

    private RestServer() {
    }

    /** An answer: status, content type and body (null body for none). */
    private record Answer(int status, String contentType, byte[] body) {
    }

    /** Starts the server once (Host must be started); returns the port it listens on. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            int port = Integer.parseInt(Host.properties().getProperty("nuxeo.http.port", "8080").trim());
            server = HttpServer.create(new InetSocketAddress(port), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/nuxeo/", RestServer::handle);
            server.start();
            log.info("REST server listening on http://localhost:{}/nuxeo", server.getAddress().getPort());
        }
        return server.getAddress().getPort();
    }

    private static void handle(HttpExchange ex) throws IOException {
        Answer answer;
        try {
            NuxeoPrincipal principal = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
            if (principal == null) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Nuxeo\"");
                answer = error(401, "Authentication required");
            } else {
                answer = serve(ex, principal);
            }
        } catch (Throwable t) {
            if (t instanceof org.nuxeo.ecm.automation.OperationException) {
                log.warn("Failed {} {}: {}", ex.getRequestMethod(), ex.getRequestURI(), t.getMessage());
            } else {
                log.error("Failed {} {}", ex.getRequestMethod(), ex.getRequestURI(), t);
            }
            answer = error(t instanceof DocumentNotFoundException ? 404 : 500, message(t));
        }
        try (ex) {
            if (answer.contentType() != null) {
                ex.getResponseHeaders().set("Content-Type", answer.contentType());
            }
            byte[] body = answer.body();
            ex.sendResponseHeaders(answer.status(), body == null || body.length == 0 ? -1 : body.length);
            if (body != null && body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }

    private static NuxeoPrincipal authenticate(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String user = decoded.substring(0, colon);
        UserManager users = Host.service(UserManager.class);
        return users.checkUsernamePassword(user, decoded.substring(colon + 1)) ? users.getPrincipal(user) : null;
    }

    private static Answer serve(HttpExchange ex, NuxeoPrincipal principal) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        if (!path.startsWith(API)) {
            return error(404, "Not found: " + path);
        }
        String rest = path.substring(API.length());
        String method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        try (NuxeoLoginContext login = Login.login(principal)) {
            CoreSession session = CoreInstance.getCoreSession(null, principal);
            boolean started = TransactionHelper.isNoTransaction() && TransactionHelper.startTransaction();
            try {
                if (rest.startsWith("automation/")) {
                    return "POST".equals(method) ? automation(decode(rest.substring(11)), body, session)
                            : error(405, "Use POST");
                }
                // PUT and DELETE, which the real API accepts on document paths and ids to update
                // or remove documents, get 405 here, so only reads are served on these routes.
                if (!"GET".equals(method)) {
                    return error(405, "Use GET");
                }
                if (rest.equals("path") || rest.startsWith("path/")) {
                    String docPath = "/" + decode(rest.substring(4)).replaceAll("^/+", "");
                    return document(session, docPath.length() > 1 ? docPath.replaceAll("/+$", "") : docPath);
                }
                if (rest.startsWith("id/")) {
                    return document(session, decode(rest.substring(3)));
                }
                if (rest.equals("search/lang/NXQL/execute")) {
                    String query = queryParam(ex.getRequestURI().getRawQuery(), "query");
                    if (query == null || query.isBlank()) {
                        return error(400, "Missing query parameter");
                    }
                    // Only the query parameter is read: paging parameters such as pageSize and
                    // currentPageIndex, which the real search endpoint honours, are ignored, and
                    // the whole result comes back as a plain documents list without paging fields.
                    return result(session.query(query));
                }
                return error(404, "Not found: " + path);
            } finally {
                if (started) {
                    TransactionHelper.commitOrRollbackTransaction();
                }
            }
        }
    }

    private static Answer document(CoreSession session, String idOrPath) throws IOException {
        try {
            return result(session.getDocument(Automation.toRef(idOrPath, session)));
        } catch (DocumentNotFoundException e) {
            return error(404, message(e));
        }
    }

    @SuppressWarnings("unchecked")
    private static Answer automation(String operationId, byte[] body, CoreSession session) throws Exception {
        if (!Automation.INSTANCE.hasOperation(operationId)) {
            return error(404, "No operation with id " + operationId);
        }
        Map<String, Object> request = Map.of();
        if (body.length > 0 && !new String(body, StandardCharsets.UTF_8).isBlank()) {
            try {
                request = JSON.readValue(body, Map.class);
            } catch (IOException e) {
                return error(400, "Bad JSON request: " + e.getMessage());
            }
        }
        Object params = request.get("params");
        Object input;
        try {
            input = input(request.get("input"), session);
        } catch (DocumentNotFoundException e) {
            return error(404, message(e));
        }
        try (OperationContext ctx = new OperationContext(session)) {
            ctx.setInput(input);
            Object result = Automation.INSTANCE.run(ctx, operationId,
                    params instanceof Map<?, ?> m ? (Map<String, ?>) m : Map.of());
            return result(result);
        }
    }

    /** The operation input of the request: documents for doc:/docs:/ids/paths, null for none. */
    private static Object input(Object in, CoreSession session) {
        if (in instanceof Collection<?> ids) {
            return documents(ids, session);
        }
        if (!(in instanceof String s) || s.isBlank()) {
            return in;
        }
        s = s.trim();
        if (s.startsWith("docs:")) {
            List<String> ids = new ArrayList<>();
            for (String part : s.substring(5).split(",")) {
                if (!part.isBlank()) {
                    ids.add(part.trim());
                }
            }
            return documents(ids, session);
        }
        return session.getDocument(Automation.toRef(s, session));
    }

    private static DocumentModelList documents(Collection<?> ids, CoreSession session) {
        DocumentModelList docs = new DocumentModelListImpl();
        for (Object id : ids) {
            docs.add(session.getDocument(Automation.toRef(id, session)));
        }
        return docs;
    }

    // ------------------------------------------------------------------ answers

    private static Answer result(Object result) throws IOException {
        if (result == null) {
            return new Answer(204, null, null);
        }
        if (result instanceof Blob blob) {
            String type = blob.getMimeType() == null ? "application/octet-stream" : blob.getMimeType();
            if (type.startsWith("text/") && blob.getEncoding() != null) {
                type += "; charset=" + blob.getEncoding();
            }
            return new Answer(200, type, blob.getByteArray());
        }
        if (result instanceof String text) {
            return new Answer(200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }
        Object entity = result;
        if (result instanceof Collection<?> list && !list.isEmpty()
                && list.stream().allMatch(DocumentModel.class::isInstance) || result instanceof DocumentModelList) {
            entity = documentsEntity((Collection<?>) result);
        }
        return new Answer(200, "application/json; charset=UTF-8", JSON.writeValueAsBytes(entity));
    }

    private static Answer error(int status, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("entity-type", "exception");
        e.put("status", status);
        e.put("message", message);
        try {
            return new Answer(status, "application/json; charset=UTF-8", JSON.writeValueAsBytes(e));
        } catch (IOException ex) {
            return new Answer(status, null, null);
        }
    }

    /** The message of the root cause, or of the exception when the root cause has none. */
    static String message(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root.getMessage() != null ? root.getMessage() : t.getMessage();
        return message != null ? message : root.getClass().getName();
    }

    static Map<String, Object> documentsEntity(Collection<?> docs) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("entity-type", "documents");
        List<Object> entries = new ArrayList<>();
        for (Object doc : docs) {
            entries.add(documentEntity((DocumentModel) doc));
        }
        e.put("entries", entries);
        return e;
    }

    /** The document entity: identity, state, facets and every schema field as "prefix:field". */
    static Map<String, Object> documentEntity(DocumentModel doc) {
        Map<String, Object> properties = new LinkedHashMap<>();
        for (String schema : doc.getSchemas()) {
            Schemas.Schema s = Schemas.schemaOf(schema);
            String prefix = s != null && s.prefix() != null && !s.prefix().isEmpty() ? s.prefix() : schema;
            for (Map.Entry<String, Object> field : doc.getProperties(schema).entrySet()) {
                properties.put(prefix + ":" + field.getKey(), value(field.getValue()));
            }
        }
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("entity-type", "document");
        e.put("repository", doc.getRepositoryName());
        e.put("uid", doc.getId());
        e.put("path", doc.getPathAsString());
        e.put("type", doc.getType());
        e.put("state", doc.getCurrentLifeCycleState());
        e.put("parentRef", doc.getParentRef() == null ? null : doc.getParentRef().toString());
        e.put("isTrashed", doc.isTrashed());
        e.put("title", doc.getTitle());
        e.put("facets", doc.getFacets());
        e.put("schemas", doc.getSchemas());
        e.put("properties", properties);
        return e;
    }

    /** A property value as JSON: dates ISO, blobs as {name, mime-type, length}, lists and maps walked. */
    static Object value(Object v) {
        if (v instanceof Calendar c) {
            return Automation.iso(c);
        }
        if (v instanceof Date d) {
            return d.toInstant().toString();
        }
        if (v instanceof Blob b) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("name", b.getFilename());
            m.put("mime-type", b.getMimeType());
            m.put("encoding", b.getEncoding());
            m.put("digest", b.getDigest());
            m.put("length", b.getLength());
            return m;
        }
        if (v instanceof Map<?, ?> map) {
            Map<String, Object> m = new LinkedHashMap<>();
            map.forEach((k, x) -> m.put(String.valueOf(k), value(x)));
            return m;
        }
        if (v instanceof Collection<?> c) {
            return c.stream().map(RestServer::value).toList();
        }
        if (v != null && v.getClass().isArray() && !(v instanceof byte[])) {
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(value(Array.get(v, i)));
            }
            return out;
        }
        return v;
    }

    private static ObjectMapper mapper() {
        SimpleModule module = new SimpleModule("standin");
        module.addSerializer(DocumentModel.class, new JsonSerializer<>() {
            @Override
            public void serialize(DocumentModel doc, JsonGenerator gen, SerializerProvider sp) throws IOException {
                gen.writeObject(documentEntity(doc));
            }
        });
        module.addSerializer(Blob.class, new JsonSerializer<>() {
            @Override
            public void serialize(Blob blob, JsonGenerator gen, SerializerProvider sp) throws IOException {
                gen.writeObject(value(blob));
            }
        });
        module.addSerializer(Calendar.class, new JsonSerializer<>() {
            @Override
            public void serialize(Calendar c, JsonGenerator gen, SerializerProvider sp) throws IOException {
                gen.writeString(Automation.iso(c));
            }
        });
        for (Class<?> type : List.of(java.time.Instant.class, java.time.LocalDate.class, java.time.LocalDateTime.class,
                java.time.ZonedDateTime.class, java.time.OffsetDateTime.class, java.time.Duration.class)) {
            module.addSerializer(type, ToStringSerializer.instance);
        }
        return new ObjectMapper().registerModule(module)
                                 .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                                 .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (key.equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
