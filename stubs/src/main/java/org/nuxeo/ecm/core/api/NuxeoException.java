/*
 * Stand-in of the host's base runtime exception (not the real one): a message and a cause.
 */
package org.nuxeo.ecm.core.api;

public class NuxeoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NuxeoException(String message) {
        super(message);
    }

    public NuxeoException(String message, Throwable cause) {
        super(message, cause);
    }
}
