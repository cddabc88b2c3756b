/*
 * Stand-in of the host's directory service (not the real one): directories contributed to
 * org.nuxeo.ecm.directory.GenericDirectory#directories, kept in memory. A definition may extend
 * another (a template such as "template-vocabulary", marked template="true", or a directory) and
 * inherits the elements it does not give. The data file (a class-path
 * CSV with a header row of field names) is loaded on first use. Entries are detached DocumentModels
 * of the directory's schema (values converted to the schema's field types, XSD defaults for absent
 * fields) whose getId() is the entry id.
 */
package org.nuxeo.standin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.api.impl.DocumentModelImpl;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;
import org.nuxeo.ecm.directory.Directory;
import org.nuxeo.ecm.directory.Session;
import org.nuxeo.ecm.directory.api.DirectoryService;
import org.w3c.dom.Element;

public class Directories implements DirectoryService {

    private static final Logger log = LogManager.getLogger(Directories.class);

    /** A definition as contributed (null: not given, inherited from the parent). */
    private record Definition(String name, String parent, boolean template, String schema, String idField,
            String dataFile) {

        Definition over(Definition base) {
            return new Definition(name, base.parent(), template, schema != null ? schema : base.schema(),
                    idField != null ? idField : base.idField(), dataFile != null ? dataFile : base.dataFile());
        }
    }

    private final Map<String, Definition> definitions = new ConcurrentHashMap<>();

    private final Map<String, Table> tables = new ConcurrentHashMap<>();

    /** GenericDirectory#directories: {@code <directory name extends template><schema/><idField/><dataFile/>}. */
    public void contribute(Element e) {
        String name = e.getAttribute("name");
        definitions.put(name, new Definition(name, e.getAttribute("extends").isEmpty() ? null : e.getAttribute("extends"),
                "true".equals(e.getAttribute("template")), Host.childText(e, "schema"), Host.childText(e, "idField"),
                Host.childText(e, "dataFile")));
    }

    private Definition resolve(String name, int depth) {
        Definition d = definitions.get(name);
        if (d == null || d.parent() == null || depth > 20) {
            return d;
        }
        Definition parent = resolve(d.parent(), depth + 1);
        return parent == null ? d : d.over(parent);
    }

    @Override
    public Directory getDirectory(String name) {
        if (name == null) {
            return null;
        }
        Definition d = definitions.get(name);
        if (d == null || d.template()) {
            return null;
        }
        return tables.computeIfAbsent(name, n -> new Table(resolve(n, 0)));
    }

    @Override
    public Session open(String name) {
        Directory directory = getDirectory(name);
        if (directory == null) {
            // A missing or template name fails here with a plain NuxeoException, while the
            // platform's directory service throws DirectoryException, a subclass of it, so a catch
            // of DirectoryException never sees this failure.
            throw new NuxeoException("No directory: " + name);
        }
        return directory.getSession();
    }

    /** A directory's entries: id to field values, in insertion order. */
    private static final class Table implements Directory {

        final Definition definition;

        final String schema;

        final String idField;

        final Map<String, Map<String, Object>> entries = new LinkedHashMap<>();

        Table(Definition definition) {
            this.definition = definition;
            this.schema = definition.schema();
            this.idField = definition.idField() == null ? "id" : definition.idField();
            if (schema == null || Schemas.schemaOf(schema) == null) {
                throw new NuxeoException("Directory " + definition.name() + ": unknown schema " + schema);
            }
            if (definition.dataFile() != null) {
                load(definition.dataFile());
            }
        }

        private void load(String dataFile) {
            InputStream in = Directories.class.getClassLoader().getResourceAsStream(dataFile);
            if (in == null) {
                throw new NuxeoException("Directory " + definition.name() + ": no data file " + dataFile);
            }
            CSVFormat format = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).setTrim(true).get();
            try (CSVParser parser = CSVParser.parse(new InputStreamReader(in, StandardCharsets.UTF_8), format)) {
                for (CSVRecord record : parser) {
                    Map<String, Object> fields = new LinkedHashMap<>();
                    record.toMap().forEach((k, v) -> {
                        if (v != null && !v.isEmpty()) {
                            fields.put(k, v);
                        }
                    });
                    create(fields);
                }
            } catch (java.io.IOException ex) {
                throw new NuxeoException("Directory " + definition.name() + ": cannot read " + dataFile, ex);
            }
            log.debug("Directory {}: {} entries from {}", definition.name(), entries.size(), dataFile);
        }

        /** A detached model of the schema with the values converted to its types. */
        DocumentModel model(String id, Map<String, Object> fields) {
            DocumentModelImpl model = new DocumentModelImpl(schema);
            fields.forEach((k, v) -> model.setProperty(schema, k, Schemas.copy(v)));
            model.setId(id);
            return model;
        }

        synchronized DocumentModel create(Map<String, Object> fields) {
            Object id = fields.get(idField);
            if (id == null || id.toString().isEmpty()) {
                throw new NuxeoException("Directory " + definition.name() + ": entry without " + idField);
            }
            if (entries.containsKey(id.toString())) {
                // A duplicate id is refused with a plain NuxeoException here, where platform
                // directories throw DirectoryException.
                throw new NuxeoException("Directory " + definition.name() + ": entry " + id + " already exists");
            }
            DocumentModel model = model(id.toString(), fields);
            entries.put(id.toString(), model.getProperties(schema));
            return model(id.toString(), entries.get(id.toString()));
        }

        @Override
        public Session getSession() {
            return new Session() {

                @Override
                public DocumentModel getEntry(String id) {
                    synchronized (Table.this) {
                        Map<String, Object> fields = entries.get(id);
                        return fields == null ? null : model(id, fields);
                    }
                }

                @Override
                public DocumentModelList query(Map<String, Serializable> filter) {
                    DocumentModelList result = new DocumentModelListImpl();
                    synchronized (Table.this) {
                        entries.forEach((id, fields) -> {
                            if (filter.entrySet().stream().allMatch(f -> same(fields.get(f.getKey()), f.getValue()))) {
                                result.add(model(id, fields));
                            }
                        });
                    }
                    return result;
                }

                @Override
                public DocumentModel createEntry(Map<String, Object> fieldMap) {
                    return create(fieldMap);
                }

                @Override
                public void updateEntry(DocumentModel entry) {
                    synchronized (Table.this) {
                        Object idValue = entry.getProperty(schema, idField);
                        String id = idValue != null ? idValue.toString() : entry.getId();
                        if (id == null || !entries.containsKey(id)) {
                            throw new NuxeoException("Directory " + definition.name() + ": no entry " + id);
                        }
                        entries.put(id, Schemas.copy(entry.getProperties(schema)));
                    }
                }

                @Override
                public void close() {
                }
            };
        }

        private static boolean same(Object value, Object wanted) {
            if (value instanceof Number a && wanted instanceof Number b) {
                return a.doubleValue() == b.doubleValue();
            }
            if (value == null || wanted == null) {
                return value == wanted;
            }
            return Objects.equals(value, wanted) || value.toString().equals(wanted.toString());
        }
    }
}
