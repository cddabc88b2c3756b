/*
 * Stand-in of the host's event implementation (not the real one): a name and its context.
 */
package org.nuxeo.ecm.core.event.impl;

import org.nuxeo.ecm.core.event.Event;

public record EventImpl(String name, EventContextImpl context) implements Event {

    @Override
    public String getName() {
        return name;
    }

    @Override
    public EventContextImpl getContext() {
        return context;
    }
}
