/*
 * Stand-in installer of the host's background services (not the real thing): registers the event
 * producer, scheduler, work manager, stream service, codec service and bulk service with their
 * extension points, and starts the stream processors and the schedules once the host has started.
 */
package org.nuxeo.standin;

import org.nuxeo.ecm.core.bulk.BulkService;
import org.nuxeo.ecm.core.event.EventProducer;
import org.nuxeo.ecm.core.work.api.WorkManager;
import org.nuxeo.runtime.codec.CodecService;
import org.nuxeo.runtime.stream.StreamService;

public final class StreamInstaller {

    private StreamInstaller() {
    }

    public static void install() {
        Host.register(EventProducer.class, Events.INSTANCE);
        Host.register(WorkManager.class, Works.INSTANCE);
        Host.register(StreamService.class, Streams.INSTANCE);
        Host.register(CodecService.class, Codecs.INSTANCE);
        Host.register(BulkService.class, Bulk.INSTANCE);
        Host.extensionPoint("org.nuxeo.runtime.codec.CodecService", "codec", 40, Codecs.INSTANCE::contribute);
        Host.extensionPoint("org.nuxeo.ecm.core.work.service", "queues", 50, Works.INSTANCE::contribute);
        Host.extensionPoint("org.nuxeo.ecm.core.bulk", "actions", 55, Bulk.INSTANCE::contribute);
        Host.extensionPoint("org.nuxeo.runtime.stream.service", "streamProcessor", 60, Streams.INSTANCE::contribute);
        Host.extensionPoint("org.nuxeo.ecm.core.event.EventServiceComponent", "listener", 70, Events.INSTANCE::contribute);
        Host.extensionPoint("org.nuxeo.ecm.core.scheduler.SchedulerService", "schedule", 80, Scheduler::contribute);
        Host.onStarted(Streams.INSTANCE::start);
        Host.onStarted(Scheduler::start);
    }
}
