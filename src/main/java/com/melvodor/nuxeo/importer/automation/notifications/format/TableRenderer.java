/*
 * Contract for turning headers and rows into one string table, optionally with per-column
 * alignment, plus the MIME type that output should be labelled with.
 */
package com.melvodor.nuxeo.importer.automation.notifications.format;

import java.util.List;

public abstract class  TableRenderer {

    /**
     * Renders a table as a string
     *
     * @param headers table headers
     * @param rows    table rows
     * @return string representation of the table
     */
    public abstract String render(List<String> headers, List<List<?>> rows);

    public abstract String render(List<String> headers, List<TextTableRenderer.Alignment> alignment, List<List<?>> rows);

    public abstract String getMimeType();

}
