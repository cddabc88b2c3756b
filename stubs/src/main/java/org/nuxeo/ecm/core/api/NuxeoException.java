/*
 * Stand-in of the host's base runtime exception (not the real one): a message, a cause and an HTTP-like
 * status code (500 by default).
 */
package org.nuxeo.ecm.core.api;

public class NuxeoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    protected int statusCode = 500;

    public NuxeoException() {
    }

    public NuxeoException(String message) {
        super(message);
    }

    public NuxeoException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public NuxeoException(String message, Throwable cause) {
        super(message, cause);
    }

    public NuxeoException(Throwable cause) {
        super(cause);
    }

    public int getStatusCode() {
        return statusCode;
    }
}
