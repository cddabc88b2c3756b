/*
 * Stand-in of the host's event (not the real one): a named event.
 */
package org.nuxeo.ecm.core.event;

public interface Event {

    String getName();
}
