/*
 * Stand-in of the host's automation error (not the real one): a failed operation call.
 */
package org.nuxeo.ecm.automation;

public class OperationException extends Exception {

    private static final long serialVersionUID = 1L;

    public OperationException(String message) {
        super(message);
    }

    public OperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
