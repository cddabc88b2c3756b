/*
 * Stand-in of the host's event context (not the real one): the arguments of an event and the
 * principal current when it was made; newEvent names an event of this context.
 */
package org.nuxeo.ecm.core.event.impl;

import org.nuxeo.ecm.core.api.NuxeoPrincipal;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.standin.Login;

public class EventContextImpl {

    private final Object[] args;

    private final NuxeoPrincipal principal;

    public EventContextImpl(Object... args) {
        this.args = args == null ? new Object[0] : args;
        this.principal = Login.current();
    }

    public Object[] getArguments() {
        return args;
    }

    public NuxeoPrincipal getPrincipal() {
        return principal;
    }

    public Event newEvent(String name) {
        return new EventImpl(name, this);
    }
}
