/*
 * Runs the full parse, record transformation and partition resolution without appending anything,
 * so a CSV can be checked for line errors. Every failing line is still written as a line error,
 * and progress is saved as it is in a real run.
 */
package com.melvodor.nuxeo.importer.automation.appender;

import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.importer.transformer.bean.LineBean;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.nuxeo.ecm.core.api.NuxeoException;

/**
 * Dry run appender.
 */
@Log4j2
public class LimuDryRunAppender extends LimuStreamParserAppender {


    public LimuDryRunAppender(LimuImportReportAdapter reportAdapter) {
        super(reportAdapter);
    }

    @Override
    @SneakyThrows
    protected void handleSubmission(CSVParser parser, long totalSubmittedBefore) {
        long line = 0;
        long totalSubmitted = totalSubmittedBefore;
        try {
            for (CSVRecord record : parser) {
                line++;
                if (notSubmitted(line)) {
                    try {
                        LineBean bean = lineBeanFactory.createBean(line, record);
						// The built record is discarded; only the exceptions thrown by
						// transforming it and resolving its partition matter here.
						ImporterUtils.transformToRecord(bean);
            			resolvePartition(bean.getLineNumber());
                        totalSubmitted++;
                    } catch (Throwable e) {
                        reportError(line, lineBeanFactory.csvToString(record, line), e);
                        continue;
                    }
                }
                if (line % reportAfterDocs == 0) {
                    updateProgress(line, totalSubmitted, MID_PROGRESS);
                }
            }
        } finally {
            updateProgress(line, totalSubmitted, FIN_PROGRESS);
            log.info("Submitted total {} of {} lines for {}", totalSubmitted, line, reportDocAdapter.getSourceFileName());
        }
        // Reached after every complete pass, so the caller always sees a dry run end in a
        // NuxeoException, even when every line succeeded. The final progress update has already
        // been made by then.
        throw new NuxeoException("Dry run completed. No documents were created. Retry in a regular mode to import.");
    }

}
