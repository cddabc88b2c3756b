/*
 * Shared base for the CSV import appenders. streamParseAndEnqueue opens a parser on the input,
 * works out how many lines an earlier run already submitted, and passes that count to the
 * subclass's handleSubmission. Subclasses build a LineBean for each line through lineBeanFactory,
 * filter lines with notSubmitted, and convert them with toRecord or appendBean. They call
 * reportError and updateProgress, which persist to the import report document. The stream appender
 * and the partition count are fixed in the constructor.
 */
package com.melvodor.nuxeo.importer.automation.appender;

import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.importer.automation.util.CSVBeanFactory;
import com.melvodor.nuxeo.importer.transformer.bean.LineBean;
import com.melvodor.nuxeo.importer.utils.CsvParserBuilder;
import com.melvodor.nuxeo.importer.utils.ImporterUtils;
import com.melvodor.nuxeo.importer.utils.StreamImporterConfig;
import com.melvodor.nuxeo.importer.validator.LineNumberValidator;
import com.melvodor.nuxeo.vocab.SystemSettingsVocab;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.io.input.BOMInputStream;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.lib.stream.computation.Record;
import org.nuxeo.lib.stream.log.LogAppender;
import org.nuxeo.lib.stream.log.LogManager;
import org.nuxeo.lib.stream.log.Name;
import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.stream.StreamService;

/**
 * The object works as a mediator/stream appender for CSV imports.
 * 
 */
@Log4j2
public abstract class LimuStreamParserAppender {
	protected CoreSession session;
	protected LimuImportReportAdapter reportDocAdapter;
	protected String operationRunId;
	protected Boolean forceSingleConsumerProducer;
	private static final int FIRST_PARTITION = 0;
	protected int numberOfPartitions;
	protected int BATCH;
	protected CSVBeanFactory lineBeanFactory;
	 
	/**
	 * Looked up once in the constructor for STREAM_NAME and used by subclasses, including from
	 * their background threads.
	 */
	protected final LogAppender<Record> logAppender;
	protected SystemSettingsVocab systemSettings;
	private LineNumberValidator validator;
	protected long startTimeNano;

	/**
	 * Read again at the start of each run; subclasses compare counts against it with a modulo.
	 */
	long reportAfterDocs = StreamImporterConfig.getReportingBatchSize();
	protected static final String QUEUE_NAME = StreamImporterConfig.getStreamImporterQueueName() ;
	protected static final Name STREAM_NAME = Name.ofUrn(QUEUE_NAME);
	
	protected static final Boolean MID_PROGRESS = false;
	protected static final Boolean FIN_PROGRESS = true;

	/**
	 * Constructor of LimuStreamParserAppender
	 *
	 * @param reportAdapter the report adapter
	 */
	public LimuStreamParserAppender(LimuImportReportAdapter reportAdapter) {
		this.reportDocAdapter = reportAdapter;
		this.lineBeanFactory = new CSVBeanFactory(reportAdapter);
		
		// Needs a running Nuxeo runtime that provides StreamService.
		StreamService service = Framework.getService(StreamService.class);
		LogManager logManager = service.getLogManager(); 
		logAppender = logManager.getAppender(STREAM_NAME);
		systemSettings = new SystemSettingsVocab();
		
		BATCH = systemSettings.getIntegerPropertyValue("nuxeo.stream.import.reporting.batch", 2000);
		session = reportDocAdapter.getSession();
		operationRunId = reportDocAdapter.getOperationRunId();
		numberOfPartitions = StreamImporterConfig.getPartitionCount();
	}

	protected abstract void handleSubmission(CSVParser parser, long totalSubmittedBefore);

	/**
	 * Parses the CSV stream and submits its lines to the stream.
	 *
	 * @param csvStream the csv stream
	 */
	@SneakyThrows
	public void streamParseAndEnqueue(InputStream csvStream) {
		// Start of the clock that updateProgress uses to compute the elapsed time and throughput.
		startTimeNano = System.nanoTime();
		reportAfterDocs = StreamImporterConfig.getReportingBatchSize();
		// The parser is closed when handleSubmission returns or throws.
		try (CSVParser parser = CsvParserBuilder.getImporterParser(csvStream)) {
			lineBeanFactory.setHeaders(parser.getHeaderMap());
			long alreadyProcessed = 0;
			// A positive submitted total means an earlier run of this import, and the validator
			// built here then decides which lines to skip. Example: 1000 total lines and 400
			// unique earlier lines give 600 due, and subclasses start their counters at 400.
			if (reportDocAdapter.getTotalSubmitted() > 0) {
				validator = validateImport();
				alreadyProcessed = validator.getUniqueLineCount();
				
			}
			long total = reportDocAdapter.getTotalLines();
			long due = total - alreadyProcessed;
			log.info("Queueing {}/{} lines from [{}] by {} using queue {}. Already processed {}",
					due, total, reportDocAdapter.getSourceFileName(), 
					this.getClass().getSimpleName(), QUEUE_NAME, alreadyProcessed);
			handleSubmission(parser, alreadyProcessed);
		}
		 
	}
	
	/**
	 * Predicate to check if the line has already been submitted.
	 * @param line the line number
	 * @return {@code true} if the line was not submitted, {@code false} otherwise
	 */
	protected boolean notSubmitted(long line) {
		// With no earlier run the validator is null and every line passes. Once assigned, it stays
		// on the instance.
		return validator == null || validator.notSubmitted(line);
	}
	

	/**
	 * Builds a BOM-aware UTF-8 reader for the given CSV stream.
	 * @param csvStream the csv stream
	 * @return the reader
	 */
	@SneakyThrows
	private static Reader buildReader(InputStream csvStream) {
        var inputReader = BOMInputStream.builder()
        	.setInputStream(csvStream)
        	.get();
        return new BufferedReader(new InputStreamReader(inputReader, StandardCharsets.UTF_8));
    }

	protected void updateProgress(long totalProcessed, long totalSubmitted, boolean finalUpdate) {
		// Clamped to at least one second so the throughput division never divides by zero. 10000
		// lines after 0.4 s give 10000 per second; after 4 s they give 2500.
		long elapsedSeconds = Math.max(1, TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startTimeNano));
		long throughput = totalProcessed / elapsedSeconds;
		// The report fields are written and saved inside ImporterUtils.newTx. Only the final
		// update overwrites the total line count with the number of processed lines.
		ImporterUtils.newTx(() -> {
			reportDocAdapter.setTotalSubmitted(totalSubmitted);
			reportDocAdapter.setParsingTime(elapsedSeconds);
			reportDocAdapter.setParsingThroughput(throughput);
			reportDocAdapter.setSubmitEndTime(Calendar.getInstance());
			if (finalUpdate) {
				reportDocAdapter.setTotalLines(totalProcessed);
			}
			reportDocAdapter.save();
		});
	}
	/**
	 * Lets the partition be chosen on the parsing thread before the record is handed to a
	 * background appender.
	 */
	protected record PartRec(int partition, Record rec) {
	}

	protected PartRec toRecord(LineBean bean) {
		int partition = resolvePartition(bean.getLineNumber());
		Record record = ImporterUtils.transformToRecord(bean);
		return new PartRec(partition, record);
	}
	
	public void appendBean(LineBean bean) {
		logAppender.append(resolvePartition(bean.getLineNumber()), ImporterUtils.transformToRecord(bean));
	}
		
	protected void reportError(long line, String source, Throwable error) {
		// The message carries the file name, the line and a brief form of the error; the CSV
		// source is logged and stored with the line error separately.
		String fullMessage = "%s error for %s:%d. %s".formatted("CSV_PARSING",
				reportDocAdapter.getSourceFileName(), line, ImporterUtils.toBriefString(error));
		log.error("{}, source: {}", fullMessage, source);
		ImporterUtils.newTx(() -> ImporterUtils.createLineErrorInDatabase(reportDocAdapter, line, source, "CSV_PARSING",
				fullMessage));
	}

	/**
	 * Resolve partition number from line number
	 * @param lineNumber line number
	 * @return partition number
	 */
	protected int resolvePartition(long lineNumber) {
		return forceSingleConsumerProducer != null && forceSingleConsumerProducer
				? FIRST_PARTITION
				: (int) ((lineNumber - 1) % numberOfPartitions);
	}
	
	/**
	 * Validates the import.
	 *
	 * @return the line number validator
	 */
	protected LineNumberValidator validateImport() {
		LineNumberValidator validator = new LineNumberValidator();
		validator.validateImport(reportDocAdapter);
		return validator;
	}

	public void setForceSingleConsumerProducer(Boolean forceSingleConsumerProducer) {
		this.forceSingleConsumerProducer = forceSingleConsumerProducer;
	}
  
	public void setLineBeanFactory(CSVBeanFactory lineBeanFactory) {
		this.lineBeanFactory = lineBeanFactory;
		
	}

}
