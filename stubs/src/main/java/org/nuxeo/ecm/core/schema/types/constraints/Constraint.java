/*
 * Stand-in of the host's schema constraint (not the real one).
 */
package org.nuxeo.ecm.core.schema.types.constraints;

import java.io.Serializable;

public interface Constraint extends Serializable {

    /** True when the value satisfies the constraint; null values always do. */
    boolean validate(Object object);

    String getDescription();
}
