/*
 * Stand-in of the host's automation service (not the real one): operations registered by id and
 * aliases; each call makes a new operation instance, fills its @Context fields (the context, its
 * session, this service or any registered service by field type) and its @Param fields (by name or
 * alias, converted to the field's type), then runs the @OperationMethod that fits the input,
 * adapting ids, paths, refs and lists of them to documents through the context's session.
 */
package org.nuxeo.standin;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.automation.OperationException;
import org.nuxeo.ecm.automation.core.annotations.Context;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.DocumentRef;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Resolves an id to a registered class and builds a fresh instance for each call. It injects
 * fields up the class hierarchy, then picks and invokes a method by the input's type, with
 * conversions going through the shared Jackson mapper. Only single operations run by id here,
 * whereas Nuxeo's service also runs operation chains by id.
 */
public final class Automation implements AutomationService {

    private static final Logger log = LogManager.getLogger(Automation.class);

    public static final Automation INSTANCE = new Automation();

    static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, Class<?>> operations = new ConcurrentHashMap<>();

    private Automation() {
    }

    /** Registers an operation class under its id and aliases. */
    public void register(Class<?> type) {
        Operation op = type.getAnnotation(Operation.class);
        if (op == null) {
            throw new IllegalArgumentException("Not an operation: " + type.getName());
        }
        String id = op.id().isEmpty() ? type.getSimpleName() : op.id();
        operations.put(id, type);
        for (String alias : op.aliases()) {
            operations.put(alias, type);
        }
        log.debug("Operation {} registered: {}", id, type.getName());
    }

    public boolean hasOperation(String id) {
        return operations.containsKey(id);
    }

    @Override
    public Object run(OperationContext ctx, String operationId) throws OperationException {
        return run(ctx, operationId, Map.of());
    }

    @Override
    public Object run(OperationContext ctx, String operationId, Map<String, ?> params) throws OperationException {
        Class<?> type = operations.get(operationId);
        if (type == null) {
            // An unknown id gives a plain OperationException here, where Nuxeo throws its subclass
            // OperationNotFoundException.
            throw new OperationException("No operation with id " + operationId);
        }
        Object op;
        try {
            op = type.getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new OperationException("Cannot create operation " + operationId, e);
        }
        inject(op, ctx, params == null ? Map.of() : params, operationId);
        return invoke(op, operationId, ctx.getInput(), ctx.getCoreSession());
    }

    // ------------------------------------------------------------------ injection

    private void inject(Object op, OperationContext ctx, Map<String, ?> params, String id) throws OperationException {
        for (Class<?> c = op.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Object value;
                if (f.isAnnotationPresent(Context.class)) {
                    value = contextValue(f.getType(), ctx);
                } else if (f.isAnnotationPresent(Param.class)) {
                    Param p = f.getAnnotation(Param.class);
                    Object raw = params.get(p.name());
                    for (int i = 0; raw == null && i < p.alias().length; i++) {
                        raw = params.get(p.alias()[i]);
                    }
                    try {
                        value = convert(raw, f.getType());
                    } catch (RuntimeException e) {
                        throw new OperationException("Operation %s: bad value for parameter '%s' (%s): %s"
                                .formatted(id, p.name(), f.getType().getSimpleName(), e.getMessage()), e);
                    }
                    if (value == null) {
                        if (p.required()) {
                            throw new OperationException("Operation %s: required parameter '%s' is missing"
                                    .formatted(id, p.name()));
                        }
                        continue; // keeps the field's default
                    }
                } else {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    f.set(op, value);
                } catch (IllegalAccessException e) {
                    throw new OperationException("Cannot set field " + f.getName() + " of " + id, e);
                }
            }
        }
    }

    private Object contextValue(Class<?> type, OperationContext ctx) {
        if (type.isInstance(ctx)) {
            return ctx;
        }
        if (type == CoreSession.class) {
            return ctx.getCoreSession();
        }
        return Host.service(type);
    }

    // ------------------------------------------------------------------ method choice

    private Object invoke(Object op, String id, Object input, CoreSession session) throws OperationException {
        // Methods are tried in the order getMethods returns them, which Java leaves unspecified.
        // The priority and collector of @OperationMethod, which Nuxeo uses to rank methods and to
        // gather list results, are ignored here.
        List<Method> methods = new ArrayList<>();
        for (Method m : op.getClass().getMethods()) {
            if (m.isAnnotationPresent(OperationMethod.class) && m.getParameterCount() <= 1) {
                methods.add(m);
            }
        }
        if (input instanceof Collection<?> list && !(input instanceof DocumentModelList)) {
            if (find(methods, input.getClass()) == null && acceptsDocuments(methods)) {
                DocumentModelList docs = new DocumentModelListImpl();
                for (Object o : list) {
                    docs.add(o instanceof DocumentModel d ? d : session.getDocument(toRef(o, session)));
                }
                input = docs;
            }
        }
        if (input != null) {
            Method m = find(methods, input.getClass());
            if (m != null) {
                return call(op, m, input);
            }
            if (input instanceof String s && acceptsDocuments(methods)) {
                input = toRef(s, session);
            }
            if (input instanceof DocumentRef ref) {
                if ((m = find(methods, DocumentModel.class)) != null) {
                    return call(op, m, session.getDocument(ref));
                }
                if ((m = find(methods, DocumentModelListImpl.class)) != null) {
                    return call(op, m, new DocumentModelListImpl(List.of(session.getDocument(ref))));
                }
            } else if (input instanceof DocumentModel doc) {
                if ((m = find(methods, DocumentRef.class)) != null) {
                    return call(op, m, doc.getRef());
                }
                if ((m = find(methods, DocumentModelListImpl.class)) != null) {
                    return call(op, m, new DocumentModelListImpl(List.of(doc)));
                }
            } else if (input instanceof DocumentModelList docs) {
                boolean byDoc = (m = find(methods, DocumentModel.class)) != null;
                if (byDoc || (m = find(methods, DocumentRef.class)) != null) {
                    List<Object> results = new ArrayList<>();
                    for (DocumentModel doc : docs) {
                        results.add(call(op, m, byDoc ? doc : doc.getRef()));
                    }
                    if (results.stream().allMatch(r -> r == null || r instanceof DocumentModel)) {
                        DocumentModelList out = new DocumentModelListImpl();
                        results.stream().filter(r -> r != null).forEach(r -> out.add((DocumentModel) r));
                        return out;
                    }
                    return results;
                }
            }
        }
        for (Method m : methods) {
            if (m.getParameterCount() == 0) {
                return call(op, m, null);
            }
        }
        throw new OperationException("Operation %s has no method for the input %s".formatted(id,
                input == null ? "null (void)" : input.getClass().getName()));
    }

    private static boolean acceptsDocuments(List<Method> methods) {
        return find(methods, DocumentModel.class) != null || find(methods, DocumentModelListImpl.class) != null
                || find(methods, IdRef.class) != null;
    }

    private static Method find(List<Method> methods, Class<?> inputType) {
        for (Method m : methods) {
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0] != Object.class
                    && m.getParameterTypes()[0].isAssignableFrom(inputType)) {
                return m;
            }
        }
        return null;
    }

    private static Object call(Object op, Method m, Object input) throws OperationException {
        try {
            return m.getParameterCount() == 0 ? m.invoke(op) : m.invoke(op, input);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (IllegalAccessException e) {
            throw new OperationException("Cannot call " + m, e);
        }
    }

    /** Unchecked errors and OperationExceptions as they are; other checked ones wrapped. */
    private static OperationException rethrow(Throwable t) {
        if (t instanceof OperationException oe) {
            return oe;
        }
        if (t instanceof RuntimeException re) {
            throw re;
        }
        if (t instanceof Error err) {
            throw err;
        }
        return new OperationException(t.getMessage(), t);
    }

    // ------------------------------------------------------------------ conversion

    /** A document reference from an id, a path, "doc:..." text, a ref or a document. */
    static DocumentRef toRef(Object o, CoreSession session) {
        if (o instanceof DocumentRef ref) {
            return ref;
        }
        if (o instanceof DocumentModel doc) {
            return doc.getRef();
        }
        String s = String.valueOf(o).trim();
        if (s.startsWith("doc:")) {
            s = s.substring(4);
        }
        if (!s.startsWith("/")) {
            return new IdRef(s);
        }
        IdRef id = new IdRef(s);
        return session != null && session.exists(id) ? id : new PathRef(s);
    }

    /** Converts a parameter value (JSON-like or Java) to the field's type; null for no value. */
    static Object convert(Object v, Class<?> type) {
        if (v == null || (v instanceof String s && s.isEmpty() && type != String.class)) {
            return null;
        }
        if (type.isPrimitive()) {
            type = switch (type.getName()) {
                case "boolean" -> Boolean.class;
                case "int" -> Integer.class;
                default -> type;
            };
        }
        if (type.isInstance(v)) {
            return v;
        }
        if (type == String.class) {
            if (v instanceof Calendar c) {
                return iso(c);
            }
            if (v instanceof Map<?, ?>) {
                return json(v);
            }
            if (v instanceof Collection<?> c) {
                return String.join(",", c.stream().map(String::valueOf).toList());
            }
            return String.valueOf(v);
        }
        if (type == Boolean.class) {
            return v instanceof Number n ? n.doubleValue() != 0 : Boolean.parseBoolean(String.valueOf(v).trim());
        }
        if (type == Integer.class) {
            return new BigDecimal(String.valueOf(v).trim()).intValueExact();
        }
        if (type == Calendar.class) {
            return toCalendar(v);
        }
        return v instanceof String s ? read(s.trim(), type) : JSON.convertValue(v, type);
    }

    /** A calendar from a calendar, epoch milliseconds or ISO text (date or date-time, UTC by default). */
    static Calendar toCalendar(Object v) {
        if (v instanceof Calendar c) {
            return c;
        }
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        if (v instanceof Number n) {
            cal.setTimeInMillis(n.longValue());
            return cal;
        }
        String s = String.valueOf(v).trim();
        if (s.length() == 10) {
            return GregorianCalendar.from(LocalDate.parse(s).atStartOfDay(ZoneOffset.UTC));
        }
        TemporalAccessor t = DateTimeFormatter.ISO_DATE_TIME.parseBest(s.replace(' ', 'T'), ZonedDateTime::from,
                LocalDateTime::from);
        ZonedDateTime z = t instanceof ZonedDateTime zdt ? zdt : ((LocalDateTime) t).atZone(ZoneOffset.UTC);
        return GregorianCalendar.from(z);
    }

    /** ISO-8601 text with milliseconds and offset. */
    static String iso(Calendar c) {
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
                c.toInstant().atZone(c.getTimeZone().toZoneId()).toOffsetDateTime());
    }

    static String json(Object v) {
        try {
            return JSON.writeValueAsString(v);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static Object read(String text, Class<?> type) {
        try {
            return JSON.readValue(text, type);
        } catch (Exception e) {
            throw new IllegalArgumentException("not valid JSON for " + type.getSimpleName() + ": " + text, e);
        }
    }
}
