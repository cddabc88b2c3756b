/*
 * Stand-in of the host's event service (not the real one): listeners contributed by event name
 * (extension point listener); firing runs the listeners of that event in the caller's thread (the
 * plug-in's listeners are all async="false"; the stand-in runs every listener that way). A failing
 * listener is logged, never rethrown.
 */
package org.nuxeo.standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventListener;
import org.nuxeo.ecm.core.event.EventProducer;
import org.w3c.dom.Element;

public final class Events implements EventProducer {

    private static final Logger log = LogManager.getLogger(Events.class);

    public static final Events INSTANCE = new Events();

    /** A contributed listener; its class is instantiated on the first event it gets. */
    private static final class Listener {

        final String name;

        final String className;

        final List<String> events;

        private EventListener instance;

        Listener(String name, String className, List<String> events) {
            this.name = name;
            this.className = className;
            this.events = events;
        }

        synchronized EventListener listener() {
            if (instance == null) {
                instance = (EventListener) Host.newInstance(className);
            }
            return instance;
        }
    }

    private final Map<String, Listener> listeners = new LinkedHashMap<>();

    private Events() {
    }

    /** Extension point listener: {@code <listener name class><event>x</event></listener>}. */
    synchronized void contribute(Element el) {
        String name = el.getAttribute("name");
        List<String> events = Host.children(el, "event").stream().map(e -> e.getTextContent().trim()).toList();
        String className = el.getAttribute("class").trim();
        try {
            Class.forName(className, false, Events.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Listener " + name + ": no class " + className, e);
        }
        listeners.put(name, new Listener(name, className, events));
    }

    private synchronized List<Listener> listenersOf(String eventName) {
        return listeners.values().stream().filter(l -> l.events.contains(eventName)).toList();
    }

    @Override
    public void fireEvent(Event event) {
        log.debug("Event {}", event.getName());
        for (Listener l : listenersOf(event.getName())) {
            try {
                l.listener().handleEvent(event);
            } catch (Throwable e) { // NOSONAR: a listener failure never reaches the producer
                log.error("Listener {} failed on event {}", l.name, event.getName(), e);
            }
        }
    }
}
