/*
 * Reads integer settings from the VOC_SystemSettings vocabulary through one shared instance,
 * falling back to framework properties, then the default.
 */
package com.melvodor.nuxeo.vocab;

import org.nuxeo.ecm.core.api.NuxeoException;

public class SystemSettingsVocab extends VocabularyBasedConfiguration {
	private static final SystemSettingsVocab instance = new SystemSettingsVocab();

	public static int getInt(String prop, Integer def) throws NuxeoException {
		return instance.getIntegerPropertyValue(prop, def);
	}

}
