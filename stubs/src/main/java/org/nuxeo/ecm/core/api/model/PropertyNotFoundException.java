/*
 * Stand-in of the host's exception for an unknown document property (not the real one).
 */
package org.nuxeo.ecm.core.api.model;

import org.nuxeo.ecm.core.api.PropertyException;

public class PropertyNotFoundException extends PropertyException {

    private static final long serialVersionUID = 1L;

    public PropertyNotFoundException(String xpath) {
        super("Property not found: " + xpath);
    }
}
