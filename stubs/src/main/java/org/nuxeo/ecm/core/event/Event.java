/*
 * Stand-in of the host's event (not the real one): a named event with the context it was made from.
 */
package org.nuxeo.ecm.core.event;

import org.nuxeo.ecm.core.event.impl.EventContextImpl;

public interface Event {

    String getName();

    EventContextImpl getContext();
}
