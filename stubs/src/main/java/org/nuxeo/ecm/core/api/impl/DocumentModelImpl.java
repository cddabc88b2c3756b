/*
 * Stand-in of the host's document model implementation (not the real one). A model is either new
 * (from CoreSession.createDocumentModel or the public constructors: a registered document type, or a
 * bare schema name for directory/user entry models) or a detached snapshot of a stored document made
 * by org.nuxeo.standin.Repository. It keeps its own copy of the property values, per schema, and
 * remembers which fields were changed so that saveDocument writes only those.
 */
package org.nuxeo.ecm.core.api.impl;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.core.api.adapter.DocumentAdapterFactory;
import org.nuxeo.ecm.core.api.model.Property;
import org.nuxeo.ecm.core.schema.types.Type;
import org.nuxeo.standin.Repository;
import org.nuxeo.standin.Schemas;

public class DocumentModelImpl implements DocumentModel {

    private static final long serialVersionUID = 1L;

    private transient CoreSession session;

    private String id;

    private String name;

    private final String type;

    private String parentPath;

    private String path;

    private String parentId;

    private String lifeCycleState;

    private final Set<String> schemas = new LinkedHashSet<>();

    private final Set<String> facets = new LinkedHashSet<>();

    private final Map<String, Map<String, Object>> data = new LinkedHashMap<>();

    private final Map<String, Set<String>> dirty = new HashMap<>();

    private boolean facetsChanged;

    private final Map<String, Serializable> contextData = new HashMap<>();

    private transient Map<Class<?>, Object> adapters;

    /** A detached model of a registered document type, or of a single schema when type names a schema. */
    public DocumentModelImpl(String type) {
        this(null, null, type);
    }

    public DocumentModelImpl(String parentPath, String name, String type) {
        this.type = type;
        this.name = name;
        if (Schemas.hasType(type)) {
            facets.addAll(Schemas.typeFacets(type));
            Schemas.typeSchemas(type).forEach(this::addSchema);
        } else if (Schemas.schemaOf(type) != null) {
            addSchema(type);
        } else {
            throw new IllegalArgumentException("Unknown document type: " + type);
        }
        if (parentPath != null) {
            this.parentPath = parentPath;
            this.path = name == null ? null : parentPath.endsWith("/") ? parentPath + name : parentPath + "/" + name;
        }
    }

    private void addSchema(String schema) {
        if (schemas.add(schema)) {
            Map<String, Object> values = new HashMap<>();
            Schemas.schemaOf(schema).defaults().forEach((f, v) -> {
                values.put(f, Schemas.copy(v));
                dirty.computeIfAbsent(schema, k -> new LinkedHashSet<>()).add(f);
            });
            data.put(schema, values);
        }
    }

    // ------------------------------------------------------------------ stand-in machinery

    /** A snapshot of a stored document (values are copied), bound to a session. */
    public static DocumentModelImpl snapshot(CoreSession session, String id, String name, String type, String path,
            String parentId, Set<String> addedFacets, Map<String, Map<String, Object>> values) {
        DocumentModelImpl m = new DocumentModelImpl(type);
        addedFacets.forEach(m::addFacet);
        m.attach(session, id, name, path, parentId);
        m.data.values().forEach(Map::clear);
        values.forEach((schema, fields) -> {
            Map<String, Object> target = m.data.get(schema);
            if (target != null) {
                fields.forEach((f, v) -> target.put(f, Schemas.copy(v)));
            }
        });
        return m;
    }

    /** Binds the model to its stored document (after creation); its changes count as written. */
    public void attach(CoreSession session, String id, String name, String path, String parentId) {
        this.session = session;
        this.id = id;
        this.name = name;
        this.path = path;
        this.parentId = parentId;
        this.parentPath = path == null || "/".equals(path) ? null : path.substring(0, Math.max(1, path.lastIndexOf('/')));
        // Every stored snapshot gets this one fixed state here, whereas Nuxeo reports each
        // document's own life-cycle state, which transitions can change.
        this.lifeCycleState = Repository.LIFECYCLE_STATE;
        clean();
    }

    public void setCoreSession(CoreSession session) {
        this.session = session;
    }

    public String parentPath() {
        return parentPath;
    }

    /** The values of the model, per schema (the live maps). */
    public Map<String, Map<String, Object>> data() {
        return data;
    }

    /** The changed fields, per schema. */
    public Map<String, Set<String>> dirty() {
        return dirty;
    }

    public boolean facetsChanged() {
        return facetsChanged;
    }

    /** Forgets the changes (they were written). */
    public void clean() {
        dirty.clear();
        facetsChanged = false;
    }

    // ------------------------------------------------------------------ DocumentModel

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getTitle() {
        Object title = hasSchema("dublincore") ? data.get("dublincore").get("title") : null;
        return title == null || title.toString().isEmpty() ? name : title.toString();
    }

    @Override
    public String getPathAsString() {
        return path;
    }

    @Override
    public DocumentRef getRef() {
        return id == null ? null : new IdRef(id);
    }

    @Override
    public DocumentRef getParentRef() {
        return parentId != null ? new IdRef(parentId) : parentPath != null ? new PathRef(parentPath) : null;
    }

    @Override
    public CoreSession getCoreSession() {
        return session;
    }

    @Override
    public String getRepositoryName() {
        return session == null ? null : session.getRepositoryName();
    }

    @Override
    public String[] getSchemas() {
        return schemas.toArray(String[]::new);
    }

    @Override
    public boolean hasSchema(String schema) {
        return schemas.contains(schema);
    }

    @Override
    public Set<String> getFacets() {
        return Collections.unmodifiableSet(facets);
    }

    @Override
    public boolean hasFacet(String facet) {
        return facets.contains(facet);
    }

    @Override
    public boolean addFacet(String facet) {
        if (!facets.add(facet)) {
            return false;
        }
        facetsChanged = true;
        Schemas.facetSchemas(facet).stream().filter(s -> Schemas.schemaOf(s) != null).forEach(this::addSchema);
        return true;
    }

    @Override
    public boolean isFolder() {
        return facets.contains("Folderish");
    }

    /** Always false: the stand-in has no trash (TrashService only purges). */
    @Override
    public boolean isTrashed() {
        return false;
    }

    @Override
    public String getCurrentLifeCycleState() {
        return lifeCycleState;
    }

    private Schemas.Field field(String xpath) {
        Schemas.Field f = Schemas.resolve(schemas, xpath);
        if (f == null) {
            throw Schemas.noProperty(xpath);
        }
        return f;
    }

    @Override
    public Serializable getPropertyValue(String xpath) {
        Schemas.Field f = field(xpath);
        return (Serializable) Schemas.walk(data.get(f.schema()).get(f.name()), f.rest());
    }

    @Override
    public void setPropertyValue(String xpath, Serializable value) {
        Schemas.Field f = field(xpath);
        Map<String, Object> values = data.get(f.schema());
        values.put(f.name(), Schemas.setPath(values.get(f.name()), f.type(), f.rest(), 0, value, xpath));
        dirty.computeIfAbsent(f.schema(), k -> new LinkedHashSet<>()).add(f.name());
    }

    @Override
    public Property getProperty(String xpath) {
        // Only the leaf type is carried here: the returned Property holds no value and cannot read
        // or write one, unlike Nuxeo's, which is bound to the document's data.
        return new Property(field(xpath).leafType());
    }

    @Override
    public Property getPropertyObject(String schema, String name) {
        return getProperty(schema + ":" + name);
    }

    private Type schemaField(String schema, String name) {
        Schemas.Schema s = schemas.contains(schema) ? Schemas.schemaOf(schema) : null;
        Type t = s == null ? null : s.fields().get(name);
        if (t == null) {
            throw Schemas.noProperty(schema + ":" + name);
        }
        return t;
    }

    @Override
    public Object getProperty(String schemaName, String name) {
        schemaField(schemaName, name);
        return data.get(schemaName).get(name);
    }

    @Override
    public void setProperty(String schemaName, String name, Object value) {
        Type t = schemaField(schemaName, name);
        data.get(schemaName).put(name, Schemas.convert(t, value, schemaName + ":" + name));
        dirty.computeIfAbsent(schemaName, k -> new LinkedHashSet<>()).add(name);
    }

    @Override
    public Map<String, Object> getProperties(String schemaName) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (schemas.contains(schemaName)) {
            Schemas.schemaOf(schemaName).fields().keySet().forEach(f -> result.put(f, data.get(schemaName).get(f)));
        }
        return result;
    }

    @Override
    public void setProperties(String schemaName, Map<String, Object> values) {
        values.forEach((f, v) -> setProperty(schemaName, f, v));
    }

    @Override
    public void putContextData(String key, Serializable value) {
        contextData.put(key, value);
    }

    @Override
    public Serializable getContextData(String key) {
        return contextData.get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getAdapter(Class<T> itf) {
        if (adapters == null) {
            adapters = new HashMap<>();
        }
        Object adapter = adapters.get(itf);
        if (adapter == null) {
            DocumentAdapterFactory factory = Repository.get().adapterFactory(itf);
            adapter = factory == null ? null : factory.getAdapter(this, itf);
            if (adapter == null) {
                return null;
            }
            adapters.put(itf, adapter);
        }
        return (T) adapter;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (id != null && o instanceof DocumentModelImpl m && id.equals(m.id));
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        return "DocumentModelImpl(" + id + ", " + path + ", " + type + ")";
    }
}
