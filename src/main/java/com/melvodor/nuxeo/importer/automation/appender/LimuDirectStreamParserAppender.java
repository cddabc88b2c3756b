/*
 * Appends each parsed CSV line to the stream synchronously on the calling thread. Lines that an
 * earlier run already submitted are skipped, and each line that fails to build or append is
 * recorded as a line error.
 */
package com.melvodor.nuxeo.importer.automation.appender;

import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Appender that appends each line directly to the logAppender.
 *
 */
@Log4j2
public class LimuDirectStreamParserAppender extends LimuStreamParserAppender {

	public LimuDirectStreamParserAppender(LimuImportReportAdapter reportAdapter ) {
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
                        appendBean(lineBeanFactory.createBean(line, record));
                        // Counted only after the append returns, so the total leaves out failed
                        // lines and starts from the earlier run's count.
                        totalSubmitted++;
                    } catch (Throwable e) {
                        reportError(line, lineBeanFactory.csvToString(record, line), e);
                        continue;
                    }
                }
                // Progress is keyed on the line number rather than the submitted count, so reports
                // fall every reportAfterDocs lines, skipped lines included.
                if (line % reportAfterDocs == 0) {
                    updateProgress(line, totalSubmitted, MID_PROGRESS);
                }
            }
        } finally {
            updateProgress(line, totalSubmitted, FIN_PROGRESS);
            log.info("Submitted total {} of {} for {}", totalSubmitted, line, reportDocAdapter.getSourceFileName());
        }

	}
}
