/*
 * Stand-in of the host's NXQL constants (not the real ones).
 */
package org.nuxeo.ecm.core.query.sql;

public class NXQL {

    public static final String NXQL = "NXQL";

    /** Escapes text for use inside a quoted NXQL string: backslash, quotes and line breaks. */
    public static String escapeStringInner(String s) {
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\t", "\\t");
    }

    private NXQL() {
    }
}
