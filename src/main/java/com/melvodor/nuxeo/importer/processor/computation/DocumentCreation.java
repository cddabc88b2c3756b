/*
 * Turns a batch of decoded import lines into repository documents inside one new transaction. Each
 * line becomes a document model, and lines whose conversion throws become line-error documents;
 * good and error models are then imported together in one call. If that call fails, each good
 * model is retried in its own transaction, and every failure, old and new, is written as error
 * documents in a final transaction. All models in a batch share one timestamp and are built under
 * the stream importer login.
 */
package com.melvodor.nuxeo.importer.processor.computation;

import com.google.common.collect.ImmutableList;
import com.melvodor.nuxeo.CoreConstants;
import com.melvodor.nuxeo.adapter.DcAdapter;
import com.melvodor.nuxeo.importer.ImporterConstants;
import com.melvodor.nuxeo.importer.adapter.LimuImportedAdapter;
import com.melvodor.nuxeo.importer.transformer.bean.LineBean;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.importer.utils.PropertyHelper;
import com.melvodor.nuxeo.importer.utils.StreamImporterConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.api.impl.DocumentModelImpl;
import org.nuxeo.ecm.core.api.model.Property;
import org.nuxeo.ecm.core.schema.types.Type;
import org.nuxeo.runtime.api.login.NuxeoLoginContext;
import org.nuxeo.runtime.transaction.TransactionHelper;

@Log4j2
public final class DocumentCreation {

    /**
     * Read once when the class loads and put on every created document's context; later
     * configuration changes are not seen here.
     */
    private static final String lifeCyclePolicy = StreamImporterConfig.getLifeCyclePolicy();

    /**
     * Runs the whole batch in a fresh transaction, separate from any transaction the caller may
     * have open.
     */
    public static void createDocuments(Collection<LineBean> beans) {
        TransactionHelper.runInNewTransaction(() -> processDocs(beans));
    }

    /**
     * Pairs a line with the Throwable raised while converting or importing it, which
     * createErrorEntries turns into an error document.
     */
    @Data
    @AllArgsConstructor
    static class FailedBean {
        /**
         * exceptions raised while creating the nuxeo doc s(s)
         */
        Throwable ex;
        LineBean bean;
    }

    /**
     * Keeps the built model next to its line, so a failed batch import can retry the model and
     * still report the line.
     */
    @Data
    @AllArgsConstructor
    static class SuccessBean {
        DocumentModel doc;
        LineBean bean;
    }

    private static void processDocs(Collection<LineBean> beans) {

        // Returns before a session or login is obtained, so an empty batch, such as one whose
        // records all failed decoding, does no repository work.
        if (beans.isEmpty()) return;

        final int total = beans.size();
        final CoreSession session = CoreInstance.getCoreSessionSystem(CoreConstants.DEFAULT_REPO_NAME);
        final List<DocumentModel> docsToCreate = new ArrayList<>(total);
        try (NuxeoLoginContext ignored = ImporterUtils.loginAsStreamImporter()) {

            // One Calendar is shared by every line, so default created and modified dates and the
            // imported stamp are identical across the batch.
            final Calendar defTime = Calendar.getInstance();
            final List<FailedBean> failedBeans = new LinkedList<>();
            final List<SuccessBean> successBeans = new LinkedList<>();

            for (LineBean bean : beans) {
                // Any Throwable from conversion, including an unknown property or an unparsable
                // value, fails only this line, and the loop carries on with the rest.
                try {
                    DocumentModel docModel = transformBeanToDoc(session, defTime, bean);
                    docsToCreate.add(docModel);
                    successBeans.add(new SuccessBean(docModel, bean));
                } catch (Throwable e) {
                    failedBeans.add(new FailedBean(e, bean));
                }
            }

            // Error models go into the same list, so the first import writes good documents and
            // error entries in one call. A failure while building any error model throws out of
            // processDocs.
            if (!failedBeans.isEmpty()) {
                docsToCreate.addAll(
                        createErrorEntries(session, failedBeans, total)
                );
            }

            try {
                // First attempt. The lucky or clean may get all good docs to be created,
                session.importDocuments(docsToCreate); // can throw exception if something goes wrong
            } catch (Throwable creationExc) {
                // The unlucky or dirty smart break those one-by-one. Those good are ok, those failed are reported
                final int goodBeanSize = successBeans.size();
                // total counts good lines plus conversion failures, so with 10 lines and 2
                // failures the log reads 10, 8, 2.
                log.error("Failed to import batch of {} documents -> importing {} beans one by one, ignoring {} errors",
                        total, goodBeanSize, failedBeans.size(), creationExc);

                // import each document in an individual transactions, ignoring error.
                for (SuccessBean bean : successBeans) {
                    try {
                        // Each retry gets its own transaction, so one bad document cannot roll
                        // back the others; failures join failedBeans beside the conversion
                        // failures.
                        ImporterUtils.newTx(() -> session.importDocuments(ImmutableList.of(bean.doc)));
                    } catch (Throwable e) {
                        failedBeans.add(new FailedBean(e, bean.bean));
                    }
                }

                // Error entries are rebuilt for the whole failedBeans list, because the ones built
                // earlier were part of the batch call that failed.
                if (!failedBeans.isEmpty()) {
                    // Any failure here, including one from building the models, is caught and
                    // logged, so processDocs still returns normally.
                    try {
                        // store the error entries of all failed beans
                        ImporterUtils.newTx(
                                () -> session.importDocuments(
                                        createErrorEntries(session, failedBeans, total)
                                )
                        );
                    } catch (Throwable err) {
                        // the error entries could not be stored -> only log them
                        log.error("Can not create {} error entries", failedBeans.size(), err);
                    }
                }
            }
        }
    }

    /**
     * Order matters. Line properties are set before fixSysProperties, which fills only null
     * fields, and contributors are derived after creator and last contributor are settled. The
     * tracking facet is added last.
     */
    private static DocumentModel transformBeanToDoc(CoreSession session, Calendar defTime, LineBean bean) {
        final Map<String,String> properties = bean.getProperties();
        DocumentModel docToCreate = initDocModel(session, bean);
        PropertyHelper.addBlob(bean, docToCreate);
        addExtraBlobs(bean, docToCreate);
        setProperties(docToCreate, properties);
        fixSysProperties(docToCreate, defTime);
        fixContributors(docToCreate);
        attachBatchTrackingFacet(docToCreate, bean, defTime);
        return docToCreate;
    }

    private static DocumentModel initDocModel(CoreSession session, LineBean dcm) {
        final String name = dcm.getName();
        // Creates the model at the line's target path with its name and type, then forces the
        // line's id onto it; this relies on the session returning a DocumentModelImpl.
        final DocumentModel doc = session.createDocumentModel(dcm.getTargetFolderPath(), name, dcm.getType());
        ((DocumentModelImpl) doc).setId(dcm.getId());

        // we do not want go through the checks on the target folder
        doc.putContextData("skipDestinationCheck", Boolean.TRUE);

        // disable thumbnail computation
        doc.putContextData("disableThumbnailComputation", Boolean.TRUE);

        // not going to create document versions at import
        doc.putContextData("SKIP_VERSIONING", Boolean.TRUE);

        // setting policy
        doc.putContextData("ecm:lifeCyclePolicy", lifeCyclePolicy);
        return doc;
    }

    private static void addExtraBlobs(LineBean dcm, DocumentModel docToCreate) {
        final List<Blob> additionalBlobs = dcm.craftOtherBlobs();
        // With no extra blobs, nothing is written and files:files is left untouched.
        if (additionalBlobs == null || additionalBlobs.isEmpty()) return;

        log.debug("Attaching {} additional blobs for document named: {} in '{}' with the type: {}",
                additionalBlobs.size(), dcm.getName(), dcm.getTargetFolderPath(), dcm.getType());
        // Builds the list-of-maps shape of files:files; two blobs give [{file: b1}, {file: b2}],
        // replacing any earlier value.
        final List<Map<String, Serializable>> filesFiles = new ArrayList<>(additionalBlobs.size());
        for (Blob blob : additionalBlobs) {
            Map<String, Serializable> entry = new HashMap<>(2);
            entry.put("file", (Serializable) blob);
            filesFiles.add(entry);
        }

        docToCreate.setPropertyValue("files:files", (Serializable) filesFiles);
    }

    private static void fixSysProperties(DocumentModel docToCreate, Calendar defTime) {
        DcAdapter dcAdapter = docToCreate.getAdapter(DcAdapter.class);
        // Only null values are filled, so a creator, contributor or date given in the line is
        // kept; missing ones default to the importer user and the batch time.
        if (dcAdapter.getCreator() == null) {
            dcAdapter.setCreator(ImporterConstants.STREAM_IMPORTER_USER);
        }
        if (dcAdapter.getLastContributor() == null) {
            dcAdapter.setLastContributor(ImporterConstants.STREAM_IMPORTER_USER);
        }
        if (dcAdapter.getCreated() == null) {
            dcAdapter.setCreated(defTime);
        }
        if (dcAdapter.getModified() == null) {
            dcAdapter.setModified(defTime);
        }
    }

    private static void fixContributors(DocumentModel docToCreate) {
        DcAdapter dcAdapter = docToCreate.getAdapter(DcAdapter.class);
        final String creator = dcAdapter.getCreator();
        final String lastContributor = dcAdapter.getLastContributor();
        List<String> existingContributors = dcAdapter.getContributors();
        if (existingContributors == null) {
            existingContributors = new ArrayList<>(2);
        }

        // Creator, then last contributor, is appended when non-empty and not yet present; for
        // example, null contributors with both set to "u1" yields ["u1"].
        for (String user : new String[]{creator, lastContributor}) {
            if (StringUtils.isNotEmpty(user) &&
                    !existingContributors.contains(user)) {
                existingContributors.add(user);
            }
        }

        // Contributors are written back only when the list has at least one entry, so an all-empty
        // case leaves the field unchanged.
        if (!existingContributors.isEmpty()) {
            dcAdapter.setContributors(existingContributors);
        }
    }

    private static void setProperties(DocumentModel doc, Map<String, String> properties) {
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            setDocProperty(doc, entry.getKey(), entry.getValue());
        }
    }

    private static void setDocProperty(DocumentModel doc, String key, String fieldValue) {
        // Null values are skipped, so the property keeps whatever an earlier step set; an empty
        // string is still parsed and set.
        if (fieldValue == null) return; // nothing to do
        Property p;
        try {
            // A key the document type does not define is logged and rethrown as NuxeoException,
            // which fails the whole line.
            p = doc.getProperty(key);
        } catch (Exception e) {
            final String message = "Unknown or invalid property %s with value '%s'".formatted(key, fieldValue);

            log.error(message, e);
            throw new NuxeoException(message, e);
        }
        final Type type = p.getType();
        final String typeName = type.getName();

        // Converts the text according to the property's schema type; an exception from parsing is
        // not wrapped and propagates as it is.
        final Serializable value = PropertyHelper.parseValue(key, type, fieldValue);
        try {
            doc.setPropertyValue(key, value);
        } catch (Exception e) {
            final String message = "Property [%s] of type [%s] with value '%s' could not be set"
                    .formatted(key, typeName, fieldValue);
            throw new NuxeoException(message, e);
        }
    }

    private static void attachBatchTrackingFacet(DocumentModel doc, LineBean bean, Calendar defTime) {
        // The facet is added before the adapter is requested. The adapter then records where the
        // document came from: source file, report id, line number, node and batch time.
        doc.addFacet("LimuImported");
        final LimuImportedAdapter importedAdapter = doc.getAdapter(LimuImportedAdapter.class);
        importedAdapter.setSourceFileName(bean.getSourceFileName());
        importedAdapter.setReportId(bean.getReportDocId());
        importedAdapter.setLineNumber(bean.getLineNumber());
        importedAdapter.setNodeId(ImporterConstants.NODE_ID);
        importedAdapter.setImported(defTime);
    }

    private static List<DocumentModel> createErrorEntries(CoreSession session, List<FailedBean> failedBeans, long batchSize) {
        List<DocumentModel> errorDocs = new ArrayList<>(failedBeans.size());
        List<String> linesForLog = new ArrayList<>(failedBeans.size());
        // Checked once, so the per-line summaries are formatted only when error logging is
        // enabled.
        boolean isLogEnabled = log.isErrorEnabled();
        for (FailedBean fail : failedBeans) {
            try {
                errorDocs.add(ImporterUtils.createLineErrorDocModel(session, fail.bean, "CREATION", fail.ex));
                if (isLogEnabled) {
                    linesForLog.add("line %d %s".formatted(fail.bean.getLineNumber(), ImporterUtils.toBriefString(fail.ex)));
                }
            } catch (Exception e) {
                // A single failing error model ends the loop with a NuxeoException, so no error
                // entries are returned for the batch.
                throw new NuxeoException("failed to create error document model for %s:%d with original error [%s]"
                        .formatted(fail.bean.getSourceFileName(), fail.bean.getLineNumber(), ImporterUtils.toBriefString(fail.ex)), e);
            }
        }
        if (isLogEnabled) {
            final String errorLog = " %d failed out of %d for %s: [%s]".formatted(
                    failedBeans.size(), batchSize, failedBeans.getFirst().bean.getSourceFileName(), String.join("; ", linesForLog)
            );
            log.error(errorLog);
        }
        return errorDocs;
    }
}
