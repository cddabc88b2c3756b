/*
 * Stand-in of the host's scheduler service (not the real one): schedules contributed with a quartz
 * cron expression (extension point schedule); once the host has started, one daemon thread per
 * schedule sleeps until the next fire time (quartz CronExpression) and fires the schedule's event
 * through the EventProducer as the system user, in a transaction. A run that is still going when
 * the next fire time comes makes that fire time skipped. Set standin.scheduler.start=false to keep
 * the schedules from firing.
 */
package org.nuxeo.standin;

import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.nuxeo.ecm.core.event.EventProducer;
import org.nuxeo.ecm.core.event.impl.EventContextImpl;
import org.nuxeo.runtime.api.login.NuxeoLoginContext;
import org.nuxeo.runtime.transaction.TransactionHelper;
import org.quartz.CronExpression;
import org.w3c.dom.Element;

public final class Scheduler {

    private static final Logger log = LogManager.getLogger(Scheduler.class);

    private record Schedule(String id, String event, CronExpression cron) {
    }

    private static final Map<String, Schedule> schedules = new LinkedHashMap<>();

    private Scheduler() {
    }

    /** Extension point schedule: {@code <schedule id><eventId>e</eventId><cronExpression>0 * * * * ?</cronExpression></schedule>}. */
    static synchronized void contribute(Element el) {
        String id = el.getAttribute("id");
        String cron = Host.childText(el, "cronExpression");
        try {
            schedules.put(id, new Schedule(id, Host.childText(el, "eventId"), new CronExpression(cron)));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Schedule " + id + ": bad cron expression " + cron, e);
        }
    }

    static synchronized void start() {
        if ("false".equals(Host.properties().getProperty("standin.scheduler.start"))) {
            log.info("Scheduler not started (standin.scheduler.start=false)");
            return;
        }
        for (Schedule s : schedules.values()) {
            Thread t = new Thread(() -> loop(s), "standin-schedule-" + s.id());
            t.setDaemon(true);
            t.start();
            log.info("Schedule {} fires event {} on '{}'", s.id(), s.event(), s.cron().getCronExpression());
        }
    }

    private static void loop(Schedule s) {
        Date next = s.cron().getNextValidTimeAfter(new Date());
        while (next != null) {
            long wait = next.getTime() - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
            fire(s);
            next = s.cron().getNextValidTimeAfter(new Date());
        }
    }

    private static void fire(Schedule s) {
        try (NuxeoLoginContext ignored = Login.login(Login.SYSTEM)) {
            TransactionHelper.startTransaction();
            try {
                Host.service(EventProducer.class).fireEvent(new EventContextImpl().newEvent(s.event()));
            } finally {
                TransactionHelper.commitOrRollbackTransaction();
            }
        } catch (Throwable e) { // NOSONAR: the schedule goes on
            log.error("Schedule {} failed", s.id(), e);
        }
    }
}
