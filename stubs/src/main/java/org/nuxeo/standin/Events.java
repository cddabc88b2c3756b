/*
 * Stand-in of the host's event service (not the real one): listeners contributed by event name
 * (extension point listener); firing runs the synchronous listeners of that event in the caller's
 * thread and the async="true" ones on a background thread as the system user, in a transaction. A
 * failing listener is logged, never rethrown.
 */
package org.nuxeo.standin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventListener;
import org.nuxeo.ecm.core.event.EventProducer;
import org.nuxeo.runtime.api.login.NuxeoLoginContext;
import org.nuxeo.runtime.transaction.TransactionHelper;
import org.w3c.dom.Element;

public final class Events implements EventProducer {

    private static final Logger log = LogManager.getLogger(Events.class);

    public static final Events INSTANCE = new Events();

    /** A contributed listener; its class is instantiated on the first event it gets. */
    private static final class Listener {

        final String name;

        final boolean async;

        final String className;

        final List<String> events;

        private EventListener instance;

        Listener(String name, boolean async, String className, List<String> events) {
            this.name = name;
            this.async = async;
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

    private static final AtomicInteger running = new AtomicInteger();

    private static final ExecutorService asyncPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-async-listener");
        t.setDaemon(true);
        return t;
    });

    private Events() {
    }

    /** Extension point listener: {@code <listener name async class enabled><event>x</event></listener>}. */
    synchronized void contribute(Element el) {
        String name = el.getAttribute("name");
        if ("false".equals(el.getAttribute("enabled"))) {
            listeners.remove(name);
            return;
        }
        List<String> events = Host.children(el, "event").stream().map(e -> e.getTextContent().trim()).toList();
        String className = el.getAttribute("class").trim();
        try {
            Class.forName(className, false, Events.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Listener " + name + ": no class " + className, e);
        }
        listeners.put(name, new Listener(name, "true".equals(el.getAttribute("async")), className, events));
    }

    private synchronized List<Listener> listenersOf(String eventName) {
        List<Listener> result = new ArrayList<>();
        for (Listener l : listeners.values()) {
            if (l.events.isEmpty() || l.events.contains(eventName)) {
                result.add(l);
            }
        }
        return result;
    }

    @Override
    public void fireEvent(Event event) {
        log.debug("Event {}", event.getName());
        for (Listener l : listenersOf(event.getName())) {
            if (!l.async) {
                call(l, event);
                continue;
            }
            running.incrementAndGet();
            asyncPool.execute(() -> {
                try (NuxeoLoginContext ignored = Login.login(Login.SYSTEM)) {
                    TransactionHelper.startTransaction();
                    try {
                        call(l, event);
                    } finally {
                        TransactionHelper.commitOrRollbackTransaction();
                    }
                } finally {
                    running.decrementAndGet();
                }
            });
        }
    }

    private static void call(Listener l, Event event) {
        try {
            l.listener().handleEvent(event);
        } catch (Throwable e) { // NOSONAR: a listener failure never reaches the producer
            log.error("Listener {} failed on event {}", l.name, event.getName(), e);
        }
    }

    static boolean isIdle() {
        return running.get() == 0;
    }

    /** Waits until no async listener runs. */
    public static boolean awaitIdle(Duration timeout) {
        return Background.poll(Events::isIdle, timeout);
    }
}
