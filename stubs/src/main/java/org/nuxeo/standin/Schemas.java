/*
 * Host stand-in (not the real schema manager): the registry of schemas (read from XSD files on the
 * class path), facets and document types (with inheritance), filled from the contributions to
 * org.nuxeo.ecm.core.schema.TypeService#schema and #doctype; plus the property machinery shared by
 * the document model and the repository: xpath resolution ("prefix:field", "schema:field",
 * sub-paths such as "file:content/name" or "files:files/0/file"), value conversion to the field's
 * type (lists become typed arrays) and deep copies of values.
 */
package org.nuxeo.standin;

import java.lang.reflect.Array;
import java.net.URL;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.impl.blob.AbstractBlob;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.schema.types.Type;
import org.nuxeo.ecm.core.schema.types.Type.Kind;
import org.nuxeo.ecm.core.schema.types.constraints.ObjectResolverConstraint;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Schemas {

    private static final Logger log = LogManager.getLogger(Schemas.class);

    private static final String XS = "http://www.w3.org/2001/XMLSchema";

    /** A schema: its fields (name to type) and the default values declared in the XSD. */
    public record Schema(String name, String prefix, Map<String, Type> fields, Map<String, Object> defaults) {
    }

    /** A document type as contributed: its parent, own schemas and own facets. */
    private record DocType(String name, String parent, Set<String> schemas, Set<String> facets) {
    }

    /**
     * A resolved property path: schema name, top-level field, its type, the sub-path below it and
     * the type at its end.
     */
    public record Field(String schema, String name, Type type, String[] rest, Type leafType) {
    }

    private static final Map<String, Schema> schemas = new ConcurrentHashMap<>();

    private static final Map<String, Set<String>> facets = new ConcurrentHashMap<>();

    private static final Map<String, DocType> types = new ConcurrentHashMap<>();

    /** Computed schemas and facets per type (cleared by each contribution). */
    private static final Map<String, Set<String>> typeSchemaCache = new ConcurrentHashMap<>();

    private static final Map<String, Set<String>> typeFacetCache = new ConcurrentHashMap<>();

    static {
        types.put("Document", new DocType("Document", null, new LinkedHashSet<>(), new LinkedHashSet<>()));
    }

    private Schemas() {
    }

    // ------------------------------------------------------------------ registry

    public static Schema schemaOf(String name) {
        return schemas.get(name);
    }

    public static boolean hasType(String type) {
        return type != null && types.containsKey(type);
    }

    /** Schemas of a facet (empty for an unknown or schema-less facet). */
    public static Set<String> facetSchemas(String facet) {
        return facets.getOrDefault(facet, Set.of());
    }

    /** Facets of a type, inherited ones included. */
    public static Set<String> typeFacets(String type) {
        return typeFacetCache.computeIfAbsent(type, k -> {
            Set<String> result = new LinkedHashSet<>();
            for (DocType t : chain(k)) {
                result.addAll(t.facets());
            }
            return Collections.unmodifiableSet(result);
        });
    }

    /** Registered schemas of a type: inherited ones, its own, then those of its facets. */
    public static Set<String> typeSchemas(String type) {
        return typeSchemaCache.computeIfAbsent(type, k -> {
            Set<String> result = new LinkedHashSet<>();
            for (DocType t : chain(k)) {
                result.addAll(t.schemas());
            }
            for (String f : typeFacets(k)) {
                result.addAll(facetSchemas(f));
            }
            result.removeIf(s -> !schemas.containsKey(s));
            return Collections.unmodifiableSet(result);
        });
    }

    /** True when type is ofType or one of its subtypes; every type is a "Document". */
    public static boolean isSubtype(String type, String ofType) {
        return chain(type).stream().anyMatch(t -> t.name().equals(ofType)) || "Document".equals(ofType);
    }

    private static List<DocType> chain(String type) {
        List<DocType> chain = new ArrayList<>();
        for (DocType t = types.get(type); t != null && chain.size() < 50; t = t.parent() == null ? null : types.get(t.parent())) {
            chain.add(0, t);
        }
        return chain;
    }

    // ------------------------------------------------------------------ contributions

    /** TypeService#schema: {@code <schema name="x" prefix="p" src="schemas/x.xsd"/>}. */
    static void contributeSchema(Element e) {
        typeSchemaCache.clear();
        typeFacetCache.clear();
        String name = e.getAttribute("name");
        String prefix = e.getAttribute("prefix");
        String src = e.getAttribute("src");
        Map<String, Type> fields = new LinkedHashMap<>();
        Map<String, Object> defaults = new HashMap<>();
        if (!src.isEmpty()) {
            URL url = Schemas.class.getClassLoader().getResource(src);
            if (url == null) {
                throw new IllegalStateException("Schema " + name + ": no resource " + src);
            }
            new XsdReader(fields, defaults).read(url);
        }
        schemas.put(name, new Schema(name, prefix, fields, defaults));
        log.debug("Schema {} ({}): {}", name, prefix, fields.keySet());
    }

    /** TypeService#doctype: {@code <facet name>} and {@code <doctype name extends [append]>} elements. */
    static void contributeDoctype(Element e) {
        typeSchemaCache.clear();
        typeFacetCache.clear();
        String name = e.getAttribute("name");
        Set<String> own = new LinkedHashSet<>();
        for (Element s : Host.children(e, "schema")) {
            own.add(s.getAttribute("name"));
        }
        if ("facet".equals(e.getTagName())) {
            facets.merge(name, own, (a, b) -> {
                a.addAll(b);
                return a;
            });
            return;
        }
        if (!"doctype".equals(e.getTagName())) {
            return;
        }
        Set<String> ownFacets = new LinkedHashSet<>();
        for (Element f : Host.children(e, "facet")) {
            ownFacets.add(f.getAttribute("name"));
        }
        DocType old = types.get(name);
        if (old != null && "true".equals(e.getAttribute("append"))) {
            old.schemas().addAll(own);
            old.facets().addAll(ownFacets);
        } else {
            String parent = e.getAttribute("extends");
            types.put(name, new DocType(name, parent.isEmpty() ? "Document" : parent, own, ownFacets));
        }
    }

    // ------------------------------------------------------------------ XSD reading

    private static final class XsdReader {

        final Map<String, Type> fields;

        final Map<String, Object> defaults;

        final Map<String, Element> simpleTypes = new HashMap<>();

        final Map<String, Element> complexTypes = new HashMap<>();

        final Map<String, Type> resolved = new HashMap<>();

        XsdReader(Map<String, Type> fields, Map<String, Object> defaults) {
            this.fields = fields;
            this.defaults = defaults;
        }

        /** Reads one XSD (includes are not followed: the blob type "content" is known by name). */
        void read(URL url) {
            Element root;
            try (var in = url.openStream()) {
                var factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            } catch (Exception ex) {
                throw new IllegalStateException("Cannot read XSD " + url, ex);
            }
            kids(root, "simpleType").forEach(c -> simpleTypes.put(c.getAttribute("name"), c));
            kids(root, "complexType").forEach(c -> complexTypes.put(c.getAttribute("name"), c));
            for (Element el : kids(root, "element")) {
                String name = el.getAttribute("name");
                Type t = elementType(el);
                fields.put(name, t);
                if (el.hasAttribute("default")) {
                    defaults.put(name, convert(t, el.getAttribute("default"), name));
                }
            }
        }

        Type elementType(Element el) {
            String name = el.getAttribute("name");
            if (el.hasAttribute("type")) {
                return named(el.getAttribute("type"), el);
            }
            for (Element c : kids(el, null)) {
                if (local(c).equals("simpleType")) {
                    return simple(c, name + "#anonymousType");
                }
                if (local(c).equals("complexType")) {
                    return complex(c, name + "#anonymousType");
                }
            }
            return builtin("string");
        }

        Type named(String qname, Element context) {
            int colon = qname.indexOf(':');
            String local = qname.substring(colon + 1);
            String ns = context.lookupNamespaceURI(colon < 0 ? null : qname.substring(0, colon));
            if (XS.equals(ns)) {
                return builtin(local);
            }
            // Any referenced type whose local name is content becomes a blob, whatever its
            // namespace prefix. Nuxeo follows the schema's xs:include or xs:import and takes the
            // content type from the core types schema.
            if ("content".equals(local)) {
                return new Type("content", Kind.BLOB, null, null);
            }
            Type t = resolved.get(local);
            if (t == null) {
                if (simpleTypes.containsKey(local)) {
                    t = simple(simpleTypes.get(local), local);
                } else if (complexTypes.containsKey(local)) {
                    t = complex(complexTypes.get(local), local);
                } else {
                    log.warn("XSD type {} unknown, read as a string", qname);
                    t = builtin(local);
                }
                resolved.put(local, t);
            }
            return t;
        }

        Type simple(Element st, String name) {
            Element list = kid(st, "list");
            Element restriction = kid(st, "restriction");
            if (list != null) {
                Type item = list.hasAttribute("itemType") ? named(list.getAttribute("itemType"), list)
                        : kid(list, "simpleType") != null ? simple(kid(list, "simpleType"), name) : builtin("string");
                Type t = new Type(name, Kind.LIST, null, item);
                t.getConstraints().addAll(item.getConstraints());
                return t;
            }
            if (restriction != null) {
                Type base = restriction.hasAttribute("base") ? named(restriction.getAttribute("base"), restriction)
                        : kid(restriction, "simpleType") != null ? simple(kid(restriction, "simpleType"), name)
                                : builtin("string");
                Type t = new Type(name, base.kind(), base.primitive(), base.itemType());
                t.getConstraints().addAll(base.getConstraints());
                String resolver = null;
                String directory = null;
                for (int i = 0; i < restriction.getAttributes().getLength(); i++) {
                    Node a = restriction.getAttributes().item(i);
                    String an = a.getLocalName() != null ? a.getLocalName() : a.getNodeName();
                    if ("resolver".equals(an)) {
                        resolver = a.getNodeValue();
                    } else if ("directory".equals(an)) {
                        directory = a.getNodeValue();
                    }
                }
                // Only the restriction's resolver and directory attributes become a constraint
                // here. Nuxeo's XSD loader also turns XSD facets such as enumeration, pattern and
                // length limits into constraints, so those limits are not checked in this stub.
                if (resolver != null) {
                    t.getConstraints().add(new ObjectResolverConstraint(resolver, directory));
                }
                return t;
            }
            return new Type(name, Kind.SIMPLE, "string", null);
        }

        Type complex(Element ct, String name) {
            List<Element> els = new ArrayList<>();
            for (Element group : kids(ct, null)) {
                // Only elements directly inside sequence, all or choice are read. Nuxeo's loader
                // also handles a complex type that extends another through complexContent and
                // gives it the base type's fields. Here, such a type gets no fields from its base.
                if (Set.of("sequence", "all", "choice").contains(local(group))) {
                    els.addAll(kids(group, "element"));
                }
            }
            if (els.size() == 1) {
                String max = els.get(0).getAttribute("maxOccurs");
                if ("unbounded".equals(max) || (!max.isEmpty() && Integer.parseInt(max) > 1)) {
                    Type t = new Type(name, Kind.LIST, null, elementType(els.get(0)));
                    resolved.putIfAbsent(name, t);
                    return t;
                }
            }
            Type t = new Type(name, Kind.COMPLEX, null, null);
            resolved.putIfAbsent(name, t);
            for (Element el : els) {
                t.fields().put(el.getAttribute("name"), elementType(el));
            }
            return t;
        }

        static Type builtin(String local) {
            String primitive = switch (local) {
            case "long", "int", "integer", "short", "byte", "nonNegativeInteger", "positiveInteger", "unsignedInt",
                    "unsignedLong" -> "long";
            case "double", "float", "decimal" -> "double";
            case "boolean" -> "boolean";
            case "date", "dateTime", "time" -> "date";
            default -> "string";
            };
            String name = switch (local) {
            case "int", "integer", "short", "byte", "nonNegativeInteger", "positiveInteger", "unsignedInt" -> "integer";
            case "dateTime", "time" -> "date";
            case "float", "decimal" -> "double";
            default -> primitive.equals("string") ? "string" : local;
            };
            return new Type(name, Kind.SIMPLE, primitive, null);
        }

        static String local(Node n) {
            return n.getLocalName() != null ? n.getLocalName() : n.getNodeName().replaceFirst("^.*:", "");
        }

        static List<Element> kids(Element parent, String localName) {
            List<Element> result = new ArrayList<>();
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element e && (localName == null || localName.equals(local(e)))) {
                    result.add(e);
                }
            }
            return result;
        }

        static Element kid(Element parent, String localName) {
            List<Element> k = kids(parent, localName);
            return k.isEmpty() ? null : k.get(0);
        }
    }

    // ------------------------------------------------------------------ properties

    /** Resolves an xpath against the schemas of a document; null when it names no property. */
    public static Field resolve(Collection<String> docSchemas, String xpath) {
        if (xpath == null || xpath.isEmpty()) {
            return null;
        }
        String[] parts = xpath.split("/");
        String head = parts[0];
        String[] rest = Arrays.copyOfRange(parts, 1, parts.length);
        int colon = head.indexOf(':');
        String prefix = colon < 0 ? null : head.substring(0, colon);
        String field = head.substring(colon + 1);
        Schema found = null;
        for (int pass = 0; pass < 2 && found == null; pass++) {
            for (String s : docSchemas) {
                Schema sc = schemas.get(s);
                if (sc == null || !sc.fields().containsKey(field)) {
                    continue;
                }
                boolean match = prefix != null ? prefix.equals(sc.prefix()) || prefix.equals(sc.name())
                        : pass == 1 || sc.prefix() == null || sc.prefix().isEmpty();
                if (match) {
                    found = sc;
                    break;
                }
            }
        }
        if (found == null) {
            return null;
        }
        Type t = found.fields().get(field);
        for (String seg : rest) {
            t = subType(t, seg);
            if (t == null) {
                return null;
            }
        }
        return new Field(found.name(), field, found.fields().get(field), rest, t);
    }

    /** The error for an xpath that names no property. */
    public static NuxeoException noProperty(String xpath) {
        return new NuxeoException("Property not found: " + xpath);
    }

    /** The type at one step below t, or null. */
    private static Type subType(Type t, String seg) {
        return switch (t.kind()) {
        case LIST -> seg.matches("\\d+|\\*") ? t.itemType() : null;
        case COMPLEX -> t.fields().get(seg);
        case BLOB -> switch (seg) {
        case "name", "mime-type", "encoding", "digest" -> new Type("string", Kind.SIMPLE, "string", null);
        case "length" -> new Type("long", Kind.SIMPLE, "long", null);
        case "data" -> t;
        default -> null;
        };
        default -> null;
        };
    }

    /** The value found by walking a sub-path below a top-level value. */
    public static Object walk(Object value, String[] rest) {
        for (String seg : rest) {
            if (value == null) {
                return null;
            }
            if (value instanceof Blob b) {
                value = switch (seg) {
                case "name" -> b.getFilename();
                case "mime-type" -> b.getMimeType();
                case "encoding" -> b.getEncoding();
                case "digest" -> b.getDigest();
                case "length" -> b.getLength();
                default -> b;
                };
            } else if (value instanceof List<?> l) {
                int i = Integer.parseInt(seg);
                value = i < l.size() ? l.get(i) : null;
            } else if (value instanceof Object[] a) {
                int i = Integer.parseInt(seg);
                value = i < a.length ? a[i] : null;
            } else if (value instanceof Map<?, ?> m) {
                value = m.get(seg);
            } else {
                return null;
            }
        }
        return value;
    }

    /** Sets value at rest[i..] below current (of type t); returns the new current value. */
    @SuppressWarnings("unchecked")
    public static Object setPath(Object current, Type t, String[] rest, int i, Object value, String xpath) {
        if (i == rest.length) {
            return convert(t, value, xpath);
        }
        String seg = rest[i];
        Type sub = subType(t, seg);
        switch (t.kind()) {
        case COMPLEX -> {
            Map<String, Object> m = current == null ? new LinkedHashMap<>() : (Map<String, Object>) current;
            m.put(seg, setPath(m.get(seg), sub, rest, i + 1, value, xpath));
            return m;
        }
        case LIST -> {
            int idx = Integer.parseInt(seg);
            if (current instanceof List<?> l && idx < l.size()) {
                ((List<Object>) l).set(idx, setPath(l.get(idx), sub, rest, i + 1, value, xpath));
                return l;
            }
            if (current instanceof Object[] a && idx < a.length) {
                a[idx] = setPath(a[idx], sub, rest, i + 1, value, xpath);
                return a;
            }
            throw noProperty(xpath);
        }
        case BLOB -> {
            if (!(current instanceof Blob b) || "data".equals(seg)) {
                throw noProperty(xpath);
            }
            Object v = convert(sub, value, xpath);
            switch (seg) {
            case "name" -> b.setFilename((String) v);
            case "mime-type" -> b.setMimeType((String) v);
            case "encoding" -> b.setEncoding((String) v);
            case "digest" -> b.setDigest((String) v);
            default -> throw noProperty(xpath);
            }
            return b;
        }
        default -> throw noProperty(xpath);
        }
    }

    /** Converts a value to what a field of type t holds; lists of simple items become typed arrays. */
    public static Object convert(Type t, Object v, String xpath) {
        if (v == null) {
            return null;
        }
        switch (t.kind()) {
        case BLOB -> {
            if (v instanceof Blob) {
                return v;
            }
            throw new NuxeoException("Property " + xpath + " expects a blob, not " + v.getClass().getName());
        }
        case LIST -> {
            List<Object> items = new ArrayList<>();
            if (v instanceof Collection<?> c) {
                items.addAll(c);
            } else if (v.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(v); i++) {
                    items.add(Array.get(v, i));
                }
            } else {
                throw new NuxeoException("Property " + xpath + " expects a list, not " + v.getClass().getName());
            }
            Type item = t.itemType();
            if (item.kind() == Kind.COMPLEX || item.kind() == Kind.LIST) {
                ArrayList<Object> out = new ArrayList<>();
                for (Object x : items) {
                    out.add(convert(item, x, xpath));
                }
                return out;
            }
            Object array = Array.newInstance(javaClass(item), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, convert(item, items.get(i), xpath));
            }
            return array;
        }
        case COMPLEX -> {
            if (!(v instanceof Map<?, ?> m)) {
                throw new NuxeoException("Property " + xpath + " expects a map, not " + v.getClass().getName());
            }
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            for (String f : t.fields().keySet()) {
                out.put(f, null);
            }
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Type ft = t.fields().get(String.valueOf(e.getKey()));
                if (ft == null) {
                    throw noProperty(xpath + "/" + e.getKey());
                }
                out.put(String.valueOf(e.getKey()), convert(ft, e.getValue(), xpath + "/" + e.getKey()));
            }
            return out;
        }
        default -> {
            try {
                return convertSimple(t.primitive(), v);
            } catch (RuntimeException e) {
                throw new NuxeoException("Property " + xpath + " of type " + t.getName()
                        + " cannot take value '" + v + "': " + e.getMessage());
            }
        }
        }
    }

    private static Class<?> javaClass(Type t) {
        if (t.kind() == Kind.BLOB) {
            return Blob.class;
        }
        return switch (t.primitive()) {
        case "long" -> Long.class;
        case "double" -> Double.class;
        case "boolean" -> Boolean.class;
        case "date" -> Calendar.class;
        default -> String.class;
        };
    }

    private static Object convertSimple(String primitive, Object v) {
        switch (primitive) {
        case "long" -> {
            if (v instanceof Number n) {
                return n.longValue();
            }
            if (v instanceof String s) {
                return s.isBlank() ? null : Long.valueOf(s.trim());
            }
        }
        case "double" -> {
            if (v instanceof Number n) {
                return n.doubleValue();
            }
            if (v instanceof String s) {
                return s.isBlank() ? null : Double.valueOf(s.trim());
            }
        }
        case "boolean" -> {
            if (v instanceof Boolean) {
                return v;
            }
            if (v instanceof String s) {
                if (s.isBlank()) {
                    return null;
                }
                if (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("false")) {
                    return Boolean.valueOf(s.trim());
                }
            }
            if (v instanceof Number n) {
                return n.longValue() != 0;
            }
        }
        case "date" -> {
            return toCalendar(v);
        }
        default -> {
            if (v instanceof Calendar c) {
                return ZonedDateTime.ofInstant(c.toInstant(), c.getTimeZone().toZoneId())
                                    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            }
            return v.toString();
        }
        }
        throw new IllegalArgumentException("not a " + primitive + ": " + v.getClass().getSimpleName());
    }

    /** A Calendar from a Calendar, Date, epoch millis or ISO text; null for blank text. */
    private static Calendar toCalendar(Object v) {
        ZonedDateTime z;
        if (v instanceof Calendar c) {
            return (Calendar) c.clone();
        } else if (v instanceof Date d) {
            z = ZonedDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault());
        } else if (v instanceof Number n) {
            z = Instant.ofEpochMilli(n.longValue()).atZone(ZoneId.systemDefault());
        } else if (v instanceof String s) {
            if (s.isBlank()) {
                return null;
            }
            z = parseDate(s.trim());
        } else {
            throw new IllegalArgumentException("not a date: " + v.getClass().getSimpleName());
        }
        return GregorianCalendar.from(z);
    }

    private static ZonedDateTime parseDate(String s) {
        String t = s.length() > 10 && s.charAt(10) == ' ' ? s.substring(0, 10) + "T" + s.substring(11) : s;
        try {
            return ZonedDateTime.parse(t, DateTimeFormatter.ISO_DATE_TIME);
        } catch (RuntimeException e) {
            // not with a zone
        }
        try {
            return LocalDateTime.parse(t).atZone(ZoneId.systemDefault());
        } catch (RuntimeException e) {
            // not a date-time
        }
        return LocalDate.parse(t).atStartOfDay(ZoneId.systemDefault());
    }

    /** A deep copy of a property value (calendars, arrays, lists, maps and blob metadata copied). */
    @SuppressWarnings("unchecked")
    public static <T> T copy(T v) {
        Object r;
        if (v instanceof Calendar c) {
            r = c.clone();
        } else if (v instanceof AbstractBlob b) {
            r = b.copy();
        } else if (v instanceof Object[] a) {
            Object[] out = a.clone();
            for (int i = 0; i < out.length; i++) {
                out[i] = copy(out[i]);
            }
            r = out;
        } else if (v instanceof List<?> l) {
            ArrayList<Object> out = new ArrayList<>();
            for (Object x : l) {
                out.add(copy(x));
            }
            r = out;
        } else if (v instanceof Map<?, ?> m) {
            LinkedHashMap<Object, Object> out = new LinkedHashMap<>();
            m.forEach((k, x) -> out.put(k, copy(x)));
            r = out;
        } else {
            r = v;
        }
        return (T) r;
    }
}
