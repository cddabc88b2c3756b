/*
 * Abstract base whose subclasses check an import report and return whether it passed.
 */
package com.melvodor.nuxeo.importer.validator;

import com.melvodor.nuxeo.importer.adapter.LimuImportReportAdapter;

public abstract class ImportValidator {
    public abstract boolean validateImport(final LimuImportReportAdapter importReportAdapter);
}
