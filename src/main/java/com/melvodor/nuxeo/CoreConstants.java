/*
 * Shared constant values for the core bundle: its bundle name, the repository name used for system
 * sessions, Dublin Core schema and property keys, vocabulary cache settings, an empty document
 * list and two MIME types. As interface fields they are all implicitly public, static and final.
 */
package com.melvodor.nuxeo;

import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;

public interface CoreConstants {
    String CORE_BUNDLE_NAME = "com.melvodor.limu-core";
    /**
     * CoreUtils.getSystemSession passes this value unchanged as the repository name.
     */
    String DEFAULT_REPO_NAME = null;

    String FILE_CONTENT = "file:content";
    String DC_SCHEMA = "dublincore";
    String DC_CREATOR = "dc:creator";
    String DC_TITLE = "dc:title";
    String DC_CREATED = "dc:created";
    String DC_MODIFIED = "dc:modified";
    String DC_LAST_CONTRIBUTOR = "dc:lastContributor";
    String DC_CONTRIBUTORS = "dc:contributors";

    int VOCABULARY_CACHE_EXPIRATION_SECONDS_DEFAULT_VALUE = 120;
    String CONFIGURATION_CACHE_EXPIRATION_PARAM = "limu.vocab.cache.expiration";

    String X_VOCAB = "xvocabulary";

    DocumentModelList EMPTY_DOCS = new DocumentModelListImpl();
    String ZIP_MIME_TYPE = "application/zip";
    String CSV_MIME_TYPE = "text/csv";
}
