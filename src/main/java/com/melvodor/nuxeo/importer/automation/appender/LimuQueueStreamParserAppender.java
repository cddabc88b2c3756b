/*
 * Hands parsed CSV records to a background thread through an unbounded queue, and that thread
 * appends them to the stream one at a time. The parsing loop only enqueues, so it never waits on
 * the stream. QueueSubmit.start must run before the first add, and finish must run after the last
 * line. finish clears the flag so the consumer drains what is left and exits. Reports during the
 * run come from the consumer thread and are based on the shared AtomicLong totalSubmitted.
 */
package com.melvodor.nuxeo.importer.automation.appender;

import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.importer.transformer.EncodeDecode;
import com.melvodor.nuxeo.importer.transformer.bean.LineBean;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * An appender that queues records and appends them one by one to the stream
 * from a background thread.
 *
 */
@Log4j2
public class LimuQueueStreamParserAppender extends LimuStreamParserAppender {


    public LimuQueueStreamParserAppender(LimuImportReportAdapter reportAdapter) {
        super(reportAdapter);
    }
 
    @Override
    protected void handleSubmission(CSVParser parser, long totalSubmittedBefore) {
        long line = 0;

        QueueSubmit queueSubmit = new QueueSubmit();
        log.debug("Reporting after {} docs",  reportAfterDocs);
        try {
        	// Seeded before the consumer starts, so its mid-run reports already include the
        	// earlier run's count.
        	queueSubmit.totalSubmitted.addAndGet(totalSubmittedBefore);
        	queueSubmit.start();
            for (CSVRecord record : parser) {
                line++;
                if (notSubmitted(line)) {
                    try {
                        queueSubmit.beanQueue.add(toRecord(lineBeanFactory.createBean(line, record)));
                    } catch (Throwable e) {
                        reportError(line, lineBeanFactory.csvToString(record, line), e);
                    }
                }
            }
            // Waits until the consumer has drained the queue. If an exception skips this, shutdown
            // interrupts the consumer and records still queued are not appended.
            queueSubmit.finish();
        } finally {
            updateProgress(line, queueSubmit.totalSubmitted.get(), FIN_PROGRESS);
            queueSubmit.shutdown();
        }

	}
	    
    class QueueSubmit {
    	Thread appendThread;
    	AtomicLong totalSubmitted = new AtomicLong();
    	/**
    	 * Unbounded, so add never blocks, and memory grows whenever parsing outpaces appending.
    	 */
    	BlockingQueue<PartRec> beanQueue = new LinkedBlockingQueue<>();
    	/**
    	 * volatile so that the flag cleared by finish on the parsing thread is seen by the
    	 * consumer loop.
    	 */
    	private volatile boolean busyWaitFlag;
    	
    	@SneakyThrows
    	void start()  {
    		// Set before the thread starts so that the loop condition is not false on its first
    		// check.
    		busyWaitFlag = true;
            appendThread = new Thread(this::startQueue, "csv-queue-appender-" + System.currentTimeMillis() );
            appendThread.start();
    	}
    	
    	private void startQueue() {
        	 
        	PartRec rec;
        	long reportedCount = 0;
    		// Keeps looping after the flag is cleared until the queue is empty. The 1 ms poll
    		// timeout lets an idle loop re-check the flag.
    		while (busyWaitFlag || !beanQueue.isEmpty()) {
        		try {
					rec = beanQueue.poll(1, TimeUnit.MILLISECONDS);
					if (rec == null) {
						continue;
					}
					try {
                        logAppender.append(rec.partition(), rec.rec());
                        totalSubmitted.incrementAndGet();
                    } catch (Exception err)  {
                        try {
	                    	LineBean bean = EncodeDecode.decodeRecord.apply(rec.rec());
	                    	    reportError(bean.getLineNumber(), bean.getCsvSource(), err);  
	                    	 } catch (Throwable e) {
	                            log.error("Can not report error", e);
	                        }
					}  
					long currentSubmitCount = totalSubmitted.get();
	                if (currentSubmitCount > reportedCount && (currentSubmitCount % reportAfterDocs == 0)) {
	                    reportedCount = currentSubmitCount;
	                    // Passes the submitted count as both processed and submitted, because this
	                    // thread has no parser line number.
	                    updateProgress(reportedCount, reportedCount, MID_PROGRESS);
	                }
        		} catch (InterruptedException err) {
        		    Thread.currentThread().interrupt();
        			break;
        		}
        	}
        }
    	
    	@SneakyThrows
		void finish()  {
    		if (appendThread != null) {
    			busyWaitFlag = false;
    			appendThread.join();
    			// Clearing the reference makes the later shutdown call do nothing after a normal
    			// finish.
    			appendThread = null;
    		}
    	}
    	
    	void shutdown() {
    		if (appendThread != null) {
                appendThread.interrupt();
            }
    	}
    }
}
