/*
 * Parses CSV lines into partitioned stream records and appends them in fixed-size groups on an
 * executor created through AutomationHelper, so parsing the next group overlaps with appending the
 * current one. handleSubmission fills a list and hands it to BatchSubmit.processBatch when the
 * list is full. processBatch waits for the previous group before it submits the new one, so at
 * most one group is in flight. The AtomicLong totalSubmitted is advanced by the executor task and
 * read by the parsing loop for progress reports.
 */
package com.melvodor.nuxeo.importer.automation.appender;

import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.importer.automation.util.AutomationHelper;
import com.melvodor.nuxeo.importer.transformer.EncodeDecode;
import com.melvodor.nuxeo.importer.transformer.bean.LineBean;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.importer.utils.StreamImporterConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * An appender that sends a batch of records to the stream queue. Intended to be
 * used when there is a need to send records in batches.
 *
 */
@Log4j2
public class LimuBatchStreamParserAppender extends LimuStreamParserAppender {

	/**
	 * Static and shared by all instances; it sets both the initial capacity of each list and the
	 * count at which a group is sent.
	 */
	static final int BATCH = StreamImporterConfig.getParsingBatchSize();
	
	public LimuBatchStreamParserAppender(LimuImportReportAdapter reportAdapter ) {
		super(reportAdapter);
	}

	@Override
	protected void handleSubmission(CSVParser parser, long totalSubmittedBefore) {
		long line = 0;
		BatchSubmit batchSubmit = new BatchSubmit();
		List<PartRec> batch = new ArrayList<>(BATCH);
		log.debug("Submit batch size {}, reporting after {} docs", BATCH, reportAfterDocs);
		long reportedCount = 0;
		var linesInBatch = 0;
		try {
			// Seeds the counter with the lines an earlier run already submitted, so progress
			// reports and the final total cover the whole file.
			batchSubmit.totalSubmitted.addAndGet(totalSubmittedBefore);
			for (CSVRecord record : parser) {
				line++;
				if (notSubmitted(line)) {
					try {
						LineBean bean = lineBeanFactory.createBean(line, record);
						batch.add(toRecord(bean));
						linesInBatch++;
					} catch (Throwable e) {
						reportError(line, lineBeanFactory.csvToString(record, line), e);
					}
				}
				if (linesInBatch == BATCH) {
					batchSubmit.processBatch(batch);
					linesInBatch = 0;
					batch = new ArrayList<>(BATCH);
				}
				// The counter advances on another thread, so a report fires only when the value
				// read here is an exact multiple of reportAfterDocs and larger than the last one
				// reported. The same count is never reported twice.
				long currentSubmitCount = batchSubmit.totalSubmitted.get();
				if (currentSubmitCount > reportedCount && (currentSubmitCount % reportAfterDocs == 0)) {
					reportedCount = currentSubmitCount;
					updateProgress(line, reportedCount, MID_PROGRESS);
				}
			}
			// Sends the last partial group (processBatch skips an empty one), and finish then
			// waits for it, so the final total includes every appended record.
			batchSubmit.processBatch(batch);
			batchSubmit.finish();
		} finally {
			log.info("Submitted total {} of {} for {}", batchSubmit.totalSubmitted.get(), line,
					reportDocAdapter.getSourceFileName());
			updateProgress(line, batchSubmit.totalSubmitted.get(), FIN_PROGRESS);
			// Runs on every path; on the exception path a group still in flight is not waited for
			// here.
			batchSubmit.shutdown();
		}
	}
	
	class BatchSubmit {
		ExecutorService appendThread;
		Future<?> pending = null;
		AtomicLong totalSubmitted = new AtomicLong();
		
		BatchSubmit()  {
			appendThread = AutomationHelper.createExecutor("csv-import-appender-" + ImporterUtils.generateUID());
		}

		@SneakyThrows
		void processBatch(List<PartRec> batch)  {
            if (pending != null) {
                // Blocks until the previous group has been appended; any exception escaping that
                // task is rethrown through SneakyThrows.
                pending.get();
            }
            pending = batch.isEmpty() ? null : submitBatch(appendThread, batch);
        }

        private Future<?> submitBatch(ExecutorService exec, final List<PartRec> toSend) {
            Runnable logAppend = () -> {
                for (PartRec rec : toSend) {
                    try {
                        logAppender.append(rec.partition(), rec.rec());
                        totalSubmitted.incrementAndGet();
                    } catch (Throwable err) {
                        // A failing record is logged and written as a line error after it is
                        // decoded back to its bean, so one bad record does not stop the rest of
                        // the group.
                        log.error("Can not append record to stream", err);
                        try {
                            LineBean bean = EncodeDecode.decodeRecord.apply(rec.rec());
                            reportError(bean.getLineNumber(), bean.getCsvSource(), err);
                        } catch (Throwable e) {
                            log.error("Can not report error", e);
                        }
                    }
                }
            };
            return exec.submit(logAppend);
        }

        @SneakyThrows
		void finish()  {
    		if (pending != null) {
    			pending.get();
    		}
    	}
    	
    	void shutdown()  {
			appendThread.shutdown();
    	}
	}

}
