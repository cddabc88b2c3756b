/*
 * Stand-in of the host's exception for a missing document (not the real one).
 */
package org.nuxeo.ecm.core.api;

public class DocumentNotFoundException extends NuxeoException {

    private static final long serialVersionUID = 1L;

    public DocumentNotFoundException(String message) {
        super(message);
    }
}
