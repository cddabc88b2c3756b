/*
 * Stand-in of the host's exception for a value that does not fit a property's type (not the real one).
 */
package org.nuxeo.ecm.core.api.model;

import org.nuxeo.ecm.core.api.PropertyException;

public class PropertyConversionException extends PropertyException {

    private static final long serialVersionUID = 1L;

    public PropertyConversionException(String message) {
        super(message);
    }
}
