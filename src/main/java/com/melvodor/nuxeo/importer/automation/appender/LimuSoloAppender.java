/*
 * Creates documents directly through DocumentCreation on the calling thread, in groups keyed on
 * line numbers, instead of appending records to the stream. Lines already submitted by an earlier
 * run are skipped. A line that fails to build becomes a line error and never reaches document
 * creation.
 */
package com.melvodor.nuxeo.importer.automation.appender;

import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.importer.processor.computation.DocumentCreation;
import com.melvodor.nuxeo.importer.transformer.bean.LineBean;

import java.util.ArrayList;
import java.util.Collection;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

@Log4j2
public class LimuSoloAppender extends LimuStreamParserAppender {


    public LimuSoloAppender(LimuImportReportAdapter reportAdapter) {
        super(reportAdapter);
    }

    public static final String APPENDER_ID = "dryrun";

    @Override
    @SneakyThrows
    protected void handleSubmission(CSVParser parser, long totalSubmittedBefore) {
        long line = 0;
        long totalSubmitted = totalSubmittedBefore;
        long totalLines = reportDocAdapter.getTotalLines();
        int batchSize = 100;

        Collection<LineBean> batch = new ArrayList<>(batchSize);
        try {
            for (CSVRecord record : parser) {
                line++;
                if (notSubmitted(line)) {
                    try {
                        LineBean bean = lineBeanFactory.createBean(line, record);
                        batch.add(bean);
                    } catch (Throwable e) {
                        reportError(line, lineBeanFactory.csvToString(record, line), e);
                        continue;
                    }
                }
                if (line % batchSize == 0) {
                    // If we have reached the batch size, process the batch
                    DocumentCreation.createDocuments(batch);
                    // Counted after createDocuments returns, so a group that throws is not added
                    // to the total.
                    totalSubmitted += batch.size();
                    batch.clear(); // Clear the batch for the next set
                }
                if (line % reportAfterDocs == 0) {
                    updateProgress(line, totalSubmitted, MID_PROGRESS);
                }
            }

            // Process any remaining records in the batch
            if (!batch.isEmpty()) {
                DocumentCreation.createDocuments(batch);
                totalSubmitted += batch.size();
            }
        } catch (Exception e) {
            // On failure the final update reports the report's total line count as processed, and
            // then the exception propagates.
            line = totalLines;
            throw e;
        } finally {
            updateProgress(line, totalSubmitted, FIN_PROGRESS);
            log.info("Total submitted {}/{} for {}", totalSubmitted, line, reportDocAdapter.getSourceFileName());
        }
    }
}
