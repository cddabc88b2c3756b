/*
 * Stand-in of the host's event implementation (not the real one): a name.
 */
package org.nuxeo.ecm.core.event.impl;

import org.nuxeo.ecm.core.event.Event;

public record EventImpl(String name) implements Event {

    @Override
    public String getName() {
        return name;
    }
}
