/*
 * Stand-in of the host's event producer (not the real one): fires an event to the listeners
 * registered for its name (served by org.nuxeo.standin.Events).
 */
package org.nuxeo.ecm.core.event;

public interface EventProducer {

    void fireEvent(Event event);
}
