/*
 * Stand-in of the host's base exception for document property errors (not the real one).
 */
package org.nuxeo.ecm.core.api;

public class PropertyException extends NuxeoException {

    private static final long serialVersionUID = 1L;

    public PropertyException(String message) {
        super(message, 400);
    }
}
