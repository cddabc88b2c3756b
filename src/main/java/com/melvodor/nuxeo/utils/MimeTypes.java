/*
 * MIME type string constants shared across utilities; ZIP labels archives built by BlobZipUtils.
 */
package com.melvodor.nuxeo.utils;

public interface MimeTypes {
    String PDF = "application/pdf";
    String JSON = "application/json";
    String XML = "application/xml";
    String CSV = "text/csv";
    String TEXT = "text/plain";
    String HTML = "text/html";
    String ZIP = "application/zip";
}
