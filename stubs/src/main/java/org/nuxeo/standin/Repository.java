/*
 * Host stand-in (not the real repository): the one in-memory repository ("default"). Documents have
 * an id, name, type, parent, path, added facets and property values per schema; all are in
 * lifecycle state "project" and none is trashed. Every access goes through this object's lock (the
 * work, stream and bulk threads share it) and hands out detached copies (DocumentModelImpl
 * snapshots). Queries are evaluated with org.nuxeo.standin.Nxql. Also holds the contributed document
 * adapter factories and the binaries of stored blobs by digest (read back by SimpleManagedBlob).
 */
package org.nuxeo.standin;

import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentNotFoundException;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.api.adapter.DocumentAdapterFactory;
import org.nuxeo.ecm.core.api.impl.DocumentModelImpl;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;
import org.nuxeo.ecm.core.api.impl.blob.AbstractBlob;
import org.nuxeo.ecm.core.blob.SimpleManagedBlob;

/**
 * Keeps the documents of one in-memory repository in a map by id, plus a path index that can hold
 * several ids per path, and serves a session's load, create, import, save, remove and query calls
 * from them under one lock. Create, import and save copy the values with Schemas.copy and record
 * the bytes of any new non-managed blob under its MD5 digest, so SimpleManagedBlob can read them
 * back. Queries filter every document with Nxql and then sort the matches. init must run before
 * the first create, since create needs an existing parent path.
 */
public final class Repository {

    private static final Logger log = LogManager.getLogger(Repository.class);

    private static final Repository INSTANCE = new Repository();

    public static final String LIFECYCLE_STATE = "project";

    public static Repository get() {
        return INSTANCE;
    }

    /** A stored document; seen by Nxql through get(name) / isOfType(type). */
    private final class Doc implements Nxql.Subject {
        String id;

        String name;

        String type;

        String parentId;

        String path;

        Set<String> facets = new LinkedHashSet<>();

        Map<String, Map<String, Object>> data = new HashMap<>();

        Set<String> allFacets() {
            Set<String> all = new LinkedHashSet<>(Schemas.typeFacets(type));
            all.addAll(facets);
            return all;
        }

        Set<String> schemas() {
            Set<String> all = new LinkedHashSet<>(Schemas.typeSchemas(type));
            facets.forEach(f -> all.addAll(Schemas.facetSchemas(f)));
            return all;
        }

        @Override
        public Object get(String property) {
            switch (property) {
            case "ecm:uuid":
                return id;
            case "ecm:primaryType":
                return type;
            case "ecm:mixinType":
                return allFacets().toArray(String[]::new);
            // No document in this stub can be a version or a proxy, so these fields are fixed at
            // false, whereas Nuxeo computes them for each document.
            case "ecm:isTrashed", "ecm:isVersion", "ecm:isProxy":
                return false;
            default:
                Schemas.Field f = Schemas.resolve(schemas(), property);
                if (f == null) {
                    return null;
                }
                try {
                    return Schemas.walk(data.getOrDefault(f.schema(), Map.of()).get(f.name()), f.rest());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }

        @Override
        public boolean isOfType(String t) {
            return Schemas.isSubtype(type, t);
        }

        DocumentModelImpl model(CoreSession session) {
            return DocumentModelImpl.snapshot(session, id, name, type, path, parentId, facets, data);
        }
    }

    private final Map<String, Doc> docs = new LinkedHashMap<>();

    private final Map<String, Set<String>> paths = new HashMap<>();

    private final Map<String, byte[]> binaries = new ConcurrentHashMap<>();

    private final Map<String, DocumentAdapterFactory> adapters = new ConcurrentHashMap<>();

    private Repository() {
    }

    // ------------------------------------------------------------------ adapters and binaries

    public void registerAdapter(String className, DocumentAdapterFactory factory) {
        adapters.put(className.trim(), factory);
    }

    public DocumentAdapterFactory adapterFactory(Class<?> itf) {
        return adapters.get(itf.getName());
    }

    /** The bytes of a stored blob of that digest, or null. */
    public byte[] binary(String digest) {
        return binaries.get(digest);
    }

    private void keepBinaries(Object value) {
        if (value instanceof AbstractBlob b && !(b instanceof SimpleManagedBlob)) {
            try {
                byte[] bytes = b.getByteArray();
                if (b.getDigest() == null) {
                    b.setDigest(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes)));
                }
                binaries.putIfAbsent(b.getDigest(), bytes);
            } catch (IOException | java.security.NoSuchAlgorithmException e) {
                log.warn("Cannot read blob {}", b, e);
            }
        } else if (value instanceof Object[] a) {
            for (Object x : a) {
                keepBinaries(x);
            }
        } else if (value instanceof List<?> l) {
            l.forEach(this::keepBinaries);
        } else if (value instanceof Map<?, ?> m) {
            m.values().forEach(this::keepBinaries);
        }
    }

    // ------------------------------------------------------------------ store

    private static String norm(String path) {
        if (path == null) {
            return null;
        }
        String p = ("/" + path).replaceAll("/+", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    private static String childPath(String parentPath, String name) {
        return "/".equals(parentPath) ? "/" + name : parentPath + "/" + name;
    }

    private Doc byPath(String path) {
        Set<String> ids = paths.get(norm(path));
        return ids == null || ids.isEmpty() ? null : docs.get(ids.iterator().next());
    }

    private Doc find(DocumentRef ref) {
        if (ref == null) {
            return null;
        }
        return ref.type() == DocumentRef.PATH ? byPath(ref.toString()) : docs.get(ref.toString());
    }

    private Doc resolve(DocumentRef ref) {
        Doc d = find(ref);
        if (d == null) {
            throw new DocumentNotFoundException("Document not found: " + ref);
        }
        return d;
    }

    private void put(Doc d) {
        docs.put(d.id, d);
        paths.computeIfAbsent(d.path, k -> new LinkedHashSet<>()).add(d.id);
        d.data.values().forEach(m -> m.values().forEach(this::keepBinaries));
    }

    private Doc newDoc(DocumentModelImpl m, String id, Doc parent, String name) {
        if (!Schemas.hasType(m.getType())) {
            throw new NuxeoException("Unknown document type: " + m.getType());
        }
        Doc d = new Doc();
        d.id = id;
        d.name = name;
        d.type = m.getType();
        d.parentId = parent.id;
        d.path = childPath(parent.path, name);
        d.facets.addAll(m.getFacets());
        d.facets.removeAll(Schemas.typeFacets(m.getType()));
        m.data().forEach((schema, values) -> {
            Map<String, Object> copy = new HashMap<>();
            values.forEach((f, v) -> copy.put(f, Schemas.copy(v)));
            d.data.put(schema, copy);
        });
        return d;
    }

    public synchronized boolean exists(DocumentRef ref) {
        return find(ref) != null;
    }

    public synchronized DocumentModelImpl load(DocumentRef ref, CoreSession session) {
        return resolve(ref).model(session);
    }

    public synchronized DocumentModelImpl create(DocumentModelImpl m, CoreSession session) {
        String parentPath = norm(m.parentPath());
        if (parentPath == null) {
            throw new NuxeoException("Document model without a parent path: " + m);
        }
        Doc parent = byPath(parentPath);
        if (parent == null) {
            throw new DocumentNotFoundException("Parent document not found: " + parentPath);
        }
        String name = m.getName();
        if (name == null || name.isBlank()) {
            name = m.getTitle() == null || m.getTitle().isBlank() ? m.getType() : m.getTitle();
        }
        name = name.replace('/', '-');
        if (!Boolean.TRUE.equals(m.getContextData("skipDestinationCheck"))) {
            while (paths.containsKey(childPath(parent.path, name))) {
                name = name + "." + System.currentTimeMillis();
            }
        }
        Doc d = newDoc(m, UUID.randomUUID().toString(), parent, name);
        // Only dc:created, dc:modified and dc:creator are filled here, and each only when absent,
        // while Nuxeo's Dublin Core listener also maintains dc:contributors and
        // dc:lastContributor.
        Map<String, Object> dc = d.data.get("dublincore");
        if (dc != null) {
            Calendar now = Calendar.getInstance();
            dc.computeIfAbsent("created", k -> now);
            dc.computeIfAbsent("modified", k -> now.clone());
            dc.computeIfAbsent("creator", k -> session.getPrincipal().getName());
        }
        put(d);
        m.attach(session, d.id, d.name, d.path, d.parentId);
        return d.model(session);
    }

    /** Stores all the models or none: each keeps its id (a new one when missing); parents may be in the batch. */
    public synchronized void importDocuments(List<DocumentModel> models, CoreSession session) {
        Map<String, Doc> staged = new LinkedHashMap<>();
        Map<String, Doc> stagedPaths = new HashMap<>();
        for (DocumentModel dm : models) {
            DocumentModelImpl m = (DocumentModelImpl) dm;
            String id = m.getId() != null ? m.getId() : UUID.randomUUID().toString();
            if (docs.containsKey(id) || staged.containsKey(id)) {
                throw new NuxeoException("Document already exists: " + id);
            }
            String parentPath = norm(m.parentPath());
            Doc parent = parentPath == null ? null : byPath(parentPath);
            parent = parent != null ? parent : stagedPaths.get(parentPath);
            if (parent == null) {
                throw new DocumentNotFoundException("Parent document not found: " + parentPath);
            }
            if (m.getName() == null || m.getName().isBlank()) {
                throw new NuxeoException("Document to import without a name: " + m);
            }
            Doc d = newDoc(m, id, parent, m.getName());
            staged.put(id, d);
            stagedPaths.putIfAbsent(d.path, d);
        }
        staged.values().forEach(this::put);
        int i = 0;
        for (Doc d : staged.values()) {
            DocumentModelImpl m = (DocumentModelImpl) models.get(i++);
            m.attach(session, d.id, d.name, d.path, d.parentId);
        }
    }

    public synchronized DocumentModelImpl save(DocumentModelImpl m, CoreSession session) {
        if (m.getId() == null) {
            throw new NuxeoException("Cannot save a document that was not created: " + m);
        }
        Doc d = resolve(m.getRef());
        m.dirty().forEach((schema, fields) -> {
            Map<String, Object> target = d.data.computeIfAbsent(schema, k -> new HashMap<>());
            for (String f : fields) {
                Object v = Schemas.copy(m.data().get(schema).get(f));
                target.put(f, v);
                keepBinaries(v);
            }
        });
        if (m.facetsChanged()) {
            d.facets.clear();
            d.facets.addAll(m.getFacets());
            d.facets.removeAll(Schemas.typeFacets(d.type));
            m.data().forEach((schema, values) -> d.data.computeIfAbsent(schema, k -> new HashMap<>(Schemas.copy(values))));
        }
        // On save, only dc:modified is refreshed, unless the caller set it; contributors are not
        // updated as they are in Nuxeo.
        Map<String, Object> dc = d.data.get("dublincore");
        if (dc != null && !m.dirty().getOrDefault("dublincore", Set.of()).contains("modified")) {
            dc.put("modified", Calendar.getInstance());
        }
        m.clean();
        return d.model(session);
    }

    /** Removes documents and their descendants; all must exist (checked first). */
    public synchronized void remove(List<DocumentRef> refs) {
        List<Doc> targets = refs.stream().map(this::resolve).toList();
        for (Doc target : targets) {
            List<Doc> gone = docs.values()
                                 .stream()
                                 .filter(d -> d == target || d.path.startsWith(
                                         "/".equals(target.path) ? "/" : target.path + "/"))
                                 .toList();
            for (Doc d : gone) {
                docs.remove(d.id);
                Set<String> ids = paths.get(d.path);
                if (ids != null && ids.remove(d.id) && ids.isEmpty()) {
                    paths.remove(d.path);
                }
            }
        }
    }

    // ------------------------------------------------------------------ queries

    /** The documents matching the query, in its order. */
    private List<Doc> select(Nxql q) {
        List<Doc> rows = new ArrayList<>(docs.values().stream().filter(q::matches).toList());
        q.sort(rows);
        return rows;
    }

    /** The page [offset, offset + limit) of the matches (limit 0: all), with their total count. */
    public synchronized DocumentModelListImpl query(String nxql, long limit, long offset, CoreSession session) {
        List<Doc> rows = select(Nxql.parse(nxql));
        List<DocumentModel> page = rows.stream()
                                       .skip(offset)
                                       .limit(limit > 0 ? limit : Long.MAX_VALUE)
                                       .map(d -> (DocumentModel) d.model(session))
                                       .toList();
        return new DocumentModelListImpl(page, rows.size());
    }

    public synchronized List<Map<String, Serializable>> queryAndFetch(String nxql) {
        Nxql q = Nxql.parse(nxql);
        List<String> names = q.select().contains("*") ? List.of("ecm:uuid") : q.select();
        List<Map<String, Serializable>> result = new ArrayList<>();
        for (Doc d : select(q)) {
            Map<String, Serializable> row = new LinkedHashMap<>();
            for (String name : names) {
                row.put(name, (Serializable) Schemas.copy(d.get(name)));
            }
            result.add(row);
        }
        return result;
    }

    // ------------------------------------------------------------------ start

    /** Creates the root "/", /default-domain (Domain) and /default-domain/workspaces (WorkspaceRoot). */
    synchronized void init() {
        if (!docs.isEmpty()) {
            return;
        }
        Doc root = new Doc();
        root.id = UUID.randomUUID().toString();
        root.name = "";
        root.type = "Root";
        root.path = "/";
        put(root);
        CoreSession system = new RepositorySession(Login.SYSTEM);
        DocumentModelImpl domain = new DocumentModelImpl("/", "default-domain", "Domain");
        domain.setPropertyValue("dc:title", "Domain");
        create(domain, system);
        DocumentModelImpl workspaces = new DocumentModelImpl("/default-domain", "workspaces", "WorkspaceRoot");
        workspaces.setPropertyValue("dc:title", "Workspaces");
        create(workspaces, system);
        log.info("Repository ready: /, /default-domain, /default-domain/workspaces");
    }
}
