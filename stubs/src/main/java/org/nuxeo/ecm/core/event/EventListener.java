/*
 * Stand-in of the host's event listener contract (not the real one): called for each event of the
 * names its listener contribution lists.
 */
package org.nuxeo.ecm.core.event;

public interface EventListener {

    void handleEvent(Event event);
}
