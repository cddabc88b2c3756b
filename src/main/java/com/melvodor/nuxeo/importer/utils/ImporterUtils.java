/*
 * Helper routines shared by the stream importer: they build and persist per-line error documents
 * under the configured errors folder, mint time-ordered ids, turn parsed CSV lines into stream
 * records, map source files to S3 keys, and assemble NXQL queries and comma-joined strings. The
 * static paths are read from StreamImporterConfig once, when the class loads, so a later
 * StreamImporterConfig.reloadProperties() does not change them. Error documents are either saved
 * at once through a report adapter or returned unsaved for the caller to persist. Both paths use
 * buildErrorDocName, so a given source line always maps to the same document name.
 */
package com.melvodor.nuxeo.importer.utils;

import com.github.f4b6a3.uuid.factory.standard.TimeOrderedEpochFactory;
import com.melvodor.nuxeo.CoreUtils;
import com.melvodor.nuxeo.adapter.LimuAdapterTemplate;
import com.melvodor.nuxeo.importer.ImporterConstants;
import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.importer.adapter.LimuImportReportErrorAdapter;
import com.melvodor.nuxeo.importer.s3.S3KeyUtils;
import com.melvodor.nuxeo.importer.transformer.EncodeDecode;
import com.melvodor.nuxeo.importer.transformer.bean.LineBean;
import com.melvodor.nuxeo.vocab.SystemSettingsVocab;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.api.impl.DocumentModelImpl;
import org.nuxeo.lib.stream.computation.Record;
import org.nuxeo.lib.stream.computation.Watermark;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.api.login.NuxeoLoginContext;

@Log4j2
public class ImporterUtils {

    private static final SystemSettingsVocab settings = new SystemSettingsVocab();
    /**
     * Fixed when the class is initialised; changing the report path properties afterwards has no
     * effect on this value.
     */
    public static final String FOLDER_FOR_ERRORS = StreamImporterConfig.getReportErrorsPath();
    /**
     * Produces time-ordered UUIDs, so ids from generateUID sort roughly by creation time.
     */
    public static final TimeOrderedEpochFactory UUID_FACTORY = new TimeOrderedEpochFactory(new Random());
    /**
     * Maps a thread id to its 1-based sequence number, filled lazily by getThreadN.
     */
    final static Map<Long, Long> THREAD_NUMBERS = new ConcurrentSkipListMap<>();
    private static final String AWS_BASE_PATH = StreamImporterConfig.getBaseAwsCsvPath();
    /**
     * Same base prefix as AWS_BASE_PATH but joined under an "S3" root segment;
     * csvS3ImportPathWithPrefix uses it.
     */
    private static final String AWS_BASE_FULL_PATH = S3KeyUtils.join("S3", StreamImporterConfig.getBaseAwsCsvPath());
    private static final EnumSet<Record.Flag> FLAGS = EnumSet.of(Record.Flag.DEFAULT);

    /**
     * Builds the error document name from the source file name without its extension and the line number.
     */
    public static String buildErrorDocName(String fileName, long lineNumber) {
        int dotIdx = fileName.lastIndexOf('.');
        String baseName = dotIdx < 0 ? fileName : fileName.substring(0, dotIdx);
        return baseName + "_" + lineNumber;
    }

    /**
     * Creates and immediately saves an error document for one rejected line through the report's
     * own session. The report id, destination and source file name are copied from the report
     * adapter.
     */
    public static void createLineErrorInDatabase(LimuImportReportAdapter reportAdapter, long line, String source,
            String category,
            String msg) {
        CoreSession session = reportAdapter.getSession();

        // One timestamp feeds both created and modified, so the two fields are always equal.
        Calendar time = Calendar.getInstance();
        String name = ImporterUtils.buildErrorDocName(reportAdapter.getSourceFileName(), line);
        DocumentModel doc = session.createDocumentModel(FOLDER_FOR_ERRORS, name, "limuImportReportError");
        LimuImportReportErrorAdapter lineErrorAdapter = doc
                .getAdapter(LimuImportReportErrorAdapter.class);
        lineErrorAdapter.setTitle(name);
        lineErrorAdapter.setErrorCategory(category);
        lineErrorAdapter.setReportId(reportAdapter.getId());
        lineErrorAdapter.setLineNumber(line);
        lineErrorAdapter.setErrorMessage(msg);
        lineErrorAdapter.setLineSource(source);
        lineErrorAdapter.setImportDestination(reportAdapter.getImportDestination());
        lineErrorAdapter.setSourceFilePath(reportAdapter.getSourceFileName());
        lineErrorAdapter.setNodeId(ImporterConstants.NODE_ID);
        lineErrorAdapter.setCreated(time);
        lineErrorAdapter.setModified(time);
        lineErrorAdapter.setCreator(ImporterConstants.STREAM_IMPORTER_USER);
        lineErrorAdapter.save();
    }

    /**
     * Builds the same kind of error document as createLineErrorInDatabase, but from a LineBean and
     * a Throwable. It returns the model unsaved so the caller decides when to persist it. The id
     * is assigned here with generateUID, so it is known before the document exists in the
     * repository.
     */
    public static DocumentModel createLineErrorDocModel(CoreSession session, LineBean bean, String category,
            Throwable ex) {
        Long line = bean.getLineNumber();
        String source = bean.getCsvSource();
        // The stored message is the flattened cause chain from toBriefString, not a stack trace.
        String msg = toBriefString(ex);
        String name = ImporterUtils.buildErrorDocName(bean.getSourceFileName(), line);
        DocumentModel doc = session.createDocumentModel(FOLDER_FOR_ERRORS, name, "limuImportReportError");
        ((DocumentModelImpl) doc).setId(generateUID());
        // Context data set here stays on the unsaved model and is carried along when the caller
        // creates it.
        doc.putContextData("skipDestinationCheck", Boolean.TRUE);
        doc.putContextData("disableThumbnailComputation", Boolean.TRUE);
        doc.putContextData("SKIP_VERSIONING", Boolean.TRUE);

        Calendar time = Calendar.getInstance();

        LimuImportReportErrorAdapter lineErrorAdapter = doc.getAdapter(LimuImportReportErrorAdapter.class);
        lineErrorAdapter.setTitle(name);
        lineErrorAdapter.setErrorCategory(category);
        lineErrorAdapter.setReportId(bean.getReportDocId());
        lineErrorAdapter.setLineNumber(bean.getLineNumber());
        lineErrorAdapter.setErrorMessage(msg);
        lineErrorAdapter.setLineSource(source);
        lineErrorAdapter.setImportDestination(bean.getTargetFolderPath());
        lineErrorAdapter.setSourceFilePath(bean.getSourceFileName());
        lineErrorAdapter.setNodeId(ImporterConstants.NODE_ID);
        lineErrorAdapter.setCreated(time);
        lineErrorAdapter.setModified(time);
        lineErrorAdapter.setCreator(ImporterConstants.STREAM_IMPORTER_USER);
        return doc;
    }

    public static String generateUID() {
        return UUID_FACTORY.create().toString();
    }

    public static <T> T def(T value, T def) {
        return value == null ? def : value;
    }

    /**
     * Sums with ordinary long arithmetic, so an overflowing sum wraps; with no values the sum is
     * 0. For example, equalSum(10, 3, 7) is true and equalSum(10, 3) is false.
     */
    public static boolean equalSum(long expected, long... values) {
        long sum = 0;
        for (long v : values) {
            sum += v;
        }
        return sum == expected;
    }

    public static String quote(DocumentModel doc) {
        return "'" + doc.getId() + "'";
    }

    /**
     * Wraps each value in single quotes and separates them with commas and no spaces, so ["a","b"]
     * gives 'a','b'. An empty collection gives an empty string.
     */
    public static String quote(Collection<String> values) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = values.iterator();
        if (it.hasNext()) {
            sb.append('\'').append(it.next()).append('\'');
            while (it.hasNext()) {
                sb.append(",'");
                sb.append(it.next());
                sb.append('\'');
            }
        }
        return sb.toString();
    }

    /**
     * Any failure, including Errors, is rethrown as a NuxeoException whose message carries the
     * type, the path and the brief cause chain. The original throwable is not attached as its
     * cause.
     */
    public static DocumentModel ensureFolder(CoreSession session, String path, String type, String name) {
        try {
            return LimuAdapterTemplate.getDocByPathOrCreate(session, path, type, name);
        } catch (Throwable e) {
            throw new NuxeoException("Can not create folder [%s] [%s]. Error [%s]".formatted(type, path, toBriefString(e)));
        }
    }

    public static Record transformToRecord(LineBean lineBean) {
        byte[] datum = EncodeDecode.encode.apply(lineBean);
        // The record key is the bean id and the value is its encoded bytes; the watermark is taken
        // from the current time at conversion.
        return new Record(lineBean.getId(), datum, Watermark.ofNow().getValue(), FLAGS);
    }

    /**
     * Only the final name segment of path is kept, so "/tmp/in/a.csv" and "a.csv" map to the same
     * key: the prefixed base joined with "a.csv".
     */
    public static String csvS3ImportPathWithPrefix(String path) {
        return S3KeyUtils.join(AWS_BASE_FULL_PATH, FilenameUtils.getName(path));
    }

    public static String csvS3ImportPath(String path) {
        return S3KeyUtils.join(AWS_BASE_PATH, FilenameUtils.getName(path));
    }

    /**
     * Ends the caller's current transaction before running fn in a fresh one. It then ends that
     * transaction and opens another, so the caller still has an active transaction afterwards. If
     * fn throws, those last two steps are skipped.
     */
    public static void newTx(Runnable fn) {
        CoreUtils.endTransaction();
        CoreUtils.newTransaction();
        fn.run();
        CoreUtils.endTransaction();
        CoreUtils.newTransaction();
    }

    /**
     * Logs in as the configured importer user, or as the system user when that name is empty. The
     * returned context is AutoCloseable and should be closed by the caller, for example with
     * try-with-resources.
     */
    public static NuxeoLoginContext loginAsStreamImporter() {
        try {
            return StringUtils.isNotEmpty(ImporterConstants.STREAM_IMPORTER_USER)
                    ? Framework.loginUser(ImporterConstants.STREAM_IMPORTER_USER) : Framework.loginSystem();
        } catch (Throwable e) {
            throw e;
        }
    }
    public static String toBriefString(Throwable t) {
        if (t == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        Set<Throwable> seen = new HashSet<>();

        Throwable current = t;
        // seen.add returns false for a throwable already visited, which stops the walk on a cyclic
        // cause chain. For example, an IOException "disk full" caused by a RuntimeException with
        // no message gives "IOException: disk full caused by RuntimeException".
        while (current != null && seen.add(current)) {
            if (!sb.isEmpty()) {
                sb.append(" caused by ");
            }
            sb.append(current.getClass().getSimpleName());
            String msg = current.getMessage();
            if (msg != null && !msg.isBlank()) {
                sb.append(": ").append(msg);
            }
            current = current.getCause();
        }
        return sb.toString();
    }

    /**
     * Returns a sequential number assigned to the current thread on its first call.
     */
    public static Long getThreadN() {
        // The number is the map size plus one at insertion, so the first thread to ask gets 1, the
        // next 2, and so on. A thread keeps its number for as long as the map holds it.
        Long thread = Thread.currentThread().threadId();
        if (!THREAD_NUMBERS.containsKey(thread)) {
            synchronized (THREAD_NUMBERS) {
                THREAD_NUMBERS.put(thread, THREAD_NUMBERS.size() + 1L);
            }
        }
        return THREAD_NUMBERS.get(thread);
    }
    
    /**
     * Each value is followed by a comma and the final comma is then removed, so ("a","b") gives
     * "a,b". A null element appears as the text "null".
     */
    public static String join(String... values) {
        if(values == null) {
            return null;
        }
        if(values.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String str : values) {
            sb.append(str).append(',');
        }
        return sb.delete(sb.length()-1, sb.length()).toString();
    }

    /**
     * Every element must be an instance of the first element's class, and the first element must
     * not be null. An empty collection yields a plain Object[], whose cast holds only through
     * erasure.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] getArray(Collection<T> collection) {
        if(collection.isEmpty()) {
            return (T[]) new Object[0];
        }
        T first = collection.iterator().next();
        // array component type is taken from the runtime class of the first element
        T[] array = (T[]) Array.newInstance(first.getClass(), collection.size());
        return collection.toArray(array);
    }
    
    public static String[] getToStringArray(Collection collection) {
        if(collection.isEmpty()) {
            return new String[0];
        }
        // Null elements stay null in the array; join(Collection) later prints them as "null".
        return (String[]) collection.stream().map((x) -> x == null ? null : x.toString()).toArray(String[]::new);
    }
    
    /**
     * Null input returns null and an empty collection returns "".
     */
    public static <T> String join(Collection<T> values) {
        if(values == null) {
            return null;
        }
        return join(getToStringArray(values));
    }

    public static boolean useSearchForSnapshots() {
        return settings.getBooleanPropertyValue("nuxeo.stream.import.snapshots.use.search", ImporterConstants.VOCAB_CONFIG_DEFAULT_CALC_BY_SEARCH);
    }

    public static boolean useSearchForReconcile() {
        return settings.getBooleanPropertyValue("nuxeo.stream.import.reconcile.use.search", ImporterConstants.VOCAB_CONFIG_DEFAULT_RECONCILE_BY_SEARCH);
    }

    @SneakyThrows
    public static String blobToString(Blob b) {
        // Bytes are decoded with the JVM default charset.
        return new String(b.getByteArray());
    }

    public static String getLiveDocumentsPredicate() {
        // Starts with " AND ", so it must follow an existing WHERE condition. It limits results to
        // documents that are not versions, proxies or trashed.
        return  " AND ecm:isVersion=0 and ecm:isProxy=0 and ecm:isTrashed=0 ";
    }

    /**
     * Extra predicates are appended verbatim after the live-document filter, so each one must
     * start with its own connector, such as " AND ".
     */
    public static String queryByFacet(String facet, String... predicates) {
        StringBuilder base = new StringBuilder("SELECT * FROM Document WHERE ecm:mixinType = '" + facet + "'" + getLiveDocumentsPredicate());
        if(predicates != null) {
            for(String predicate: predicates) {
                base.append(predicate);
            }
        }
        return base.toString();
    }

    /**
     * Same shape as queryByFacet, but filters on the primary type instead of a mixin.
     */
    public static String queryByPrimaryType(String type, String... predicates) {
        StringBuilder base = new StringBuilder("SELECT * FROM Document WHERE ecm:primaryType = '" + type + "'" + getLiveDocumentsPredicate());
        if(predicates != null) {
            for(String predicate: predicates) {
                base.append(predicate);
            }
        }
        return base.toString();
    }
}
