/*
 * Static helpers used across the core bundle: transaction wrapping, error-catching wrappers, small
 * formatters for lists and documents, time arithmetic, and shortcuts for running Automation
 * operations. newTransaction starts a transaction only when none is active, and endTransaction
 * always commits or rolls back the current one. The inTransaction wrappers keep that pair around
 * the caller's code through a finally block, ending only a transaction they started. Each
 * callOperation overload opens a fresh OperationContext from a session or from a document's
 * session, sets an input when one is given, runs the operation through AutomationService and
 * closes the context before returning.
 */
package com.melvodor.nuxeo;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.transaction.TransactionHelper;

@Log4j2
public class CoreUtils {

    /**
     * An already active transaction is left alone, so code run inside one joins it. endTransaction
     * later commits or rolls back whatever transaction is then current, whether or not this call
     * started it.
     */
    public static void newTransaction() {
        if (TransactionHelper.isNoTransaction()) {
            TransactionHelper.startTransaction();
        }
    }

    public static void endTransaction() {
        TransactionHelper.commitOrRollbackTransaction();
    }

    /**
     * Any Throwable, including Errors, goes to errorHandler together with the input that caused
     * it, and the wrapper returns null. In a stream map, failed elements therefore become nulls
     * that a later filter can drop.
     */
    public static <T, R> Function<T, R> safely(Function<T, R> fn, BiConsumer<T, Throwable> errorHandler) {
        return t -> {
            try {
                return fn.apply(t);
            } catch (Throwable ex) {
                errorHandler.accept(t, ex);
                return null;
            }
        };
    }

    /**
     * The handler receives only the Throwable, and nothing is rethrown.
     */
    public static void safely(Runnable fn, Consumer<Throwable> errorHandler) {
        try {
            fn.run();
        } catch (Throwable ex) {
            errorHandler.accept(ex);
        }
    }

    /**
     * Every wrapper built by the function form of inTransaction shares this counter.
     * incrementAndGet gives each call a unique number across threads, used only to match the
     * STARTED, FAILED and ENDED log lines.
     */
    static AtomicLong TX_COUNT = new AtomicLong();


    /**
     * The number is taken each time the returned function runs, not when it is built, so one
     * wrapper reused across a stream logs a separate number per element. A failure is logged with
     * its stack trace and rethrown unchanged, and the finally block still ends the transaction it
     * started.
     */
    public static <T, R> Function<T, R> inTransaction(Function<T, R> fn) {
        return t -> {
            long txNumber = TX_COUNT.incrementAndGet();
            boolean started = TransactionHelper.isNoTransaction();
            try {
                log.debug("TX {} STARTED", txNumber);
                newTransaction();
                return fn.apply(t);
            } catch (Throwable e) {
                log.error("TX {} FAILED", txNumber, e);
                throw e;
            } finally {
                log.debug("TX {} ENDED", txNumber);
                if (started) {
                    endTransaction();
                }
            }
        };
    }

    /**
     * Same start and end pairing without counting or logging; an exception from fn propagates
     * after endTransaction has run. A caller's active transaction is joined and left open.
     */
    public static void inTransaction(Runnable fn) {
        boolean started = TransactionHelper.isNoTransaction();
        try {
            newTransaction();
            fn.run();
        } finally {
            if (started) {
                endTransaction();
            }
        }
    }

    /**
     * Ids are joined with a bare comma and no spaces, unlike the other formatters here. An empty
     * list gives an empty string.
     */
    public static String ids(List<DocumentModel> docs) {
        return docs
            .stream()
            .map(DocumentModel::getId)
            .collect(Collectors.joining(","));
    }

    public static Calendar offsetByMinutes(Calendar calendar, int minutesOffset) {
        // Cloning leaves the caller's Calendar unchanged. add carries over into larger fields, so
        // 23:50 plus 20 minutes gives 00:10 on the next day, and a negative offset moves back.
        var result = (Calendar) calendar.clone();
        result.add(Calendar.MINUTE, minutesOffset);
        return result;
    }

    public static Calendar offsetByMinutes(int minutesOffset) {
        // Calendar.getInstance uses the default time zone and locale.
        return offsetByMinutes(Calendar.getInstance(), minutesOffset);
    }

    public static String asIdxString(Collection<?> objects) {
        if (objects == null || objects.isEmpty()) {
            return "";
        }
        // The counter advances only after nulls are filtered out, so numbering skips them: [a,
        // null, b] gives "1. a, 2. b". A new counter per call makes numbering restart at 1.
        var pos = new AtomicInteger(0);
        return objects.stream()
            .filter(Objects::nonNull)
            .map(Object::toString)
            .map(x -> pos.incrementAndGet() + ". " + x)
            .collect(Collectors.joining(", "));
    }

    public static <T> String join(Collection<T> values, Function<T, String> transformer) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        // The transformer runs before the null filter, so it may return null to drop an element,
        // and it also receives any null elements.
        return values.stream()
            .map(transformer)
            .filter(Objects::nonNull)
            .collect(Collectors.joining(", "));
    }

    public static String asString(Collection<?> objects) {
        if (objects == null || objects.isEmpty()) {
            return "";
        }
        return objects.stream()
            .filter(Objects::nonNull)
            .map(Object::toString)
            .collect(Collectors.joining(", "));
    }

    public static String list2str(List<Long> numbers, int limit) {
        if (numbers == null || numbers.isEmpty()) {
            return "";
        }

        // Only the first limit numbers are printed, and a suffix marks that more exist: [1, 2, 3]
        // with limit 2 gives "1, 2, ...". Limit 0 with a non-empty list gives ", ...", and a
        // negative limit makes Stream.limit throw IllegalArgumentException.
        var result = numbers.stream()
            .limit(limit)
            .map(String::valueOf)
            .collect(Collectors.joining(", "));

        if (numbers.size() > limit) {
            result += ", ...";
        }
        return result;
    }

    public static final String docLabel(DocumentModel doc) {
        // Names, ids and paths can themselves contain hyphens, so this label cannot be split back
        // into its four parts reliably.
        return "%s-%s-%s-%s".formatted(
            doc.getName(),
            doc.getType(),
            doc.getId(),
            doc.getPathAsString()
        );
    }

    public static <T> T nullCheck(T value, T defValue) {
        return value == null ? defValue : value;
    }

    public static String cleanDocName(String name) {
        // Only slashes are removed, and a null name throws NullPointerException.
        return name.replace("/", "");
    }

    // Milliseconds elapsed, as seconds rounded to two decimals
    public static double timeSeconds(long t1, long t2) {
        // Dividing by 10.0 and rounding gives hundredths of a second, and dividing by 100.0 turns
        // them into seconds. A difference of 1234 gives round(123.4) = 123, so 1.23; a difference
        // of 1235 gives round(123.5) = 124, so 1.24.
        return Math.round((t2 - t1) / 10.0) / 100.0;
    }

    public static double timeSeconds(long base) {
        return timeSeconds(base, System.currentTimeMillis());
    }

    public static CoreSession getSystemSession() {
        return CoreInstance.getCoreSessionSystem(CoreConstants.DEFAULT_REPO_NAME);
    }

    @SneakyThrows
    public static Object callOperation(CoreSession session, String operationId) {
        try (var ctx = new OperationContext(session)) {
            return Framework.getService(AutomationService.class)
                .run(ctx, operationId);
        }
    }

    /**
     * The Blob becomes the operation input. A call whose third argument is statically a Blob
     * resolves to this overload rather than the one taking only Object varargs.
     */
    @SneakyThrows
    public static Object callOperation(CoreSession session, String operationId, Blob input, Object... params) {
        // params are alternating name/value pairs
        var paramsMap = new TreeMap<String, Object>();
        // Only even indexes act, each reading the value after it, so ("a", 1, "b", 2) gives {a=1,
        // b=2}. An odd count makes params[i + 1] throw ArrayIndexOutOfBoundsException, a repeated
        // name keeps the later value, and a null name throws NullPointerException from toString.
        for (int i = 0; i < params.length; i++) {
            if (i % 2 == 0) {
                paramsMap.put(params[i].toString(), params[i + 1]);
            }
        }
        try (var ctx = new OperationContext(session)) {
            ctx.setInput(input);
            return Framework.getService(AutomationService.class)
                .run(ctx, operationId, paramsMap);
        }
    }

    @SneakyThrows
    public static Object callOperation(CoreSession session, String operationId, Object... params) {
        // params are alternating name/value pairs
        var paramsMap = new TreeMap<String, Object>();
        // Same pairing rules as the Blob overload: the TreeMap sorts names, and later duplicates
        // overwrite earlier ones.
        for (int i = 0; i < params.length; i++) {
            if (i % 2 == 0) {
                paramsMap.put(params[i].toString(), params[i + 1]);
            }
        }
        try (var ctx = new OperationContext(session)) {
            return Framework.getService(AutomationService.class)
                .run(ctx, operationId, paramsMap);
        }
    }

    @SneakyThrows
    public static Object callOperation(CoreSession session, String operationId, Map<String, Object> params) {
        // The caller's map is handed to run as given.
        try (var ctx = new OperationContext(session)) {
            return Framework.getService(AutomationService.class)
                .run(ctx, operationId, params);
        }
    }

    @SneakyThrows
    public static Object callOperation(String operationId, DocumentModel doc) {
        // The session comes from the document itself, so the document must carry one; the document
        // is also set as the operation input.
        try (var ctx = new OperationContext(doc.getCoreSession())) {
            ctx.setInput(doc);
            return Framework.getService(AutomationService.class)
                .run(ctx, operationId);
        }
    }

    @SneakyThrows
    public static Object callOperation(String operationId, DocumentModel doc, Map<String, Object> params) {
        try (var ctx = new OperationContext(doc.getCoreSession())) {
            ctx.setInput(doc);
            return Framework.getService(AutomationService.class)
                .run(ctx, operationId, params);
        }
    }

}
