/*
 * Chooses how imported stream records are appended by reading the
 * "nuxeo.stream.import.appender.type" system setting, defaulting to "direct", and wrapping the
 * given report adapter in the matching appender. A new settings vocabulary is built on every call,
 * so each call sees the current setting.
 */
package com.melvodor.nuxeo.importer.automation.appender;

import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;
import com.melvodor.nuxeo.vocab.SystemSettingsVocab;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StreamAppenderFactory {


	public static LimuStreamParserAppender buildAppender(LimuImportReportAdapter adapter)  {
		SystemSettingsVocab systemSettingsVocab = new SystemSettingsVocab();
		String type = systemSettingsVocab.getProperty(
				"nuxeo.stream.import.appender.type", 
				"direct");

		log.debug("LIMU stream appender type [{}]", type);
		// Matching ignores case, so "Batch" and "BATCH" both pick the batch appender; a null
		// setting is handled like "direct".
		if (type == null || "direct".equalsIgnoreCase(type)) {
			return new LimuDirectStreamParserAppender(adapter);
		} else if ("batch".equalsIgnoreCase(type)) {
			return new LimuBatchStreamParserAppender(adapter);
		} else if ("queue".equalsIgnoreCase(type)) {
			return new LimuQueueStreamParserAppender(adapter);
		} else if ("dryrun".equalsIgnoreCase(type)) {
			return new LimuDryRunAppender(adapter);
		} else if ("solo".equalsIgnoreCase(type)) {
			return new LimuSoloAppender(adapter);
		}

		// Any unrecognised value, such as a misspelt "bach", also falls back to the direct
		// appender rather than failing.
		return new LimuDirectStreamParserAppender(adapter);
	}

}
