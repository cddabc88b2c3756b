/*
 * Stand-in of the host's event context (not the real one): the arguments of an event (the plug-in
 * passes none and reads none, so they are not kept); newEvent names an event of this context.
 */
package org.nuxeo.ecm.core.event.impl;

import org.nuxeo.ecm.core.event.Event;

public class EventContextImpl {

    public EventContextImpl(Object... args) {
    }

    public Event newEvent(String name) {
        return new EventImpl(name);
    }
}
