/*
 * Static helpers for Nuxeo runtime tasks: building repository paths, firing named events, blocking
 * until search indexing catches up, and rejecting non-administrator callers. Services are looked
 * up through Framework on each call.
 */
package com.melvodor.nuxeo.utils;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.nuxeo.common.utils.Path;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventProducer;
import org.nuxeo.ecm.core.event.impl.EventContextImpl;
import org.nuxeo.runtime.api.Framework;

@Log4j2
public class NuxeoUtils {
    /**
     * Appends each extra segment in order, then strips a trailing separator, so a slash at the end
     * of the last segment is dropped.
     */
    public static Path nuxeoPath(String first, String... more) {
        Path path = new Path(first);
        for(String segment : more){
            path =  path.append(segment);
        }
        return path.removeTrailingSeparator();
    }

    public static void fireEvent(String eventName){
        // The event context is built with an empty argument array, so the fired event carries only
        // its name.
        EventContextImpl eCtx = new EventContextImpl(new Object[]{});
        Event event = eCtx.newEvent(eventName);
        EventProducer producer = Framework.getService(EventProducer.class);
        producer.fireEvent(event);
    }

    /**
     * Checked exceptions from the automation call propagate without being declared.
     */
    @SneakyThrows
    public static void waitForIndexing(CoreSession session){
        AutomationService automationService = Framework.getService(AutomationService.class);
        try (OperationContext ctx = new OperationContext(session)) {
            Map<String,Object> p = new HashMap<>();
            p.put("refresh", true);
            // Runs Search.WaitForIndexing with a refresh, a 120 second timeout and no wait on
            // audit.
            p.put("timeoutSecond",120);
            p.put("waitForAudit",false);
            automationService.run(ctx, "Search.WaitForIndexing", p);
        }
    }

    public static void checkAccess(OperationContext context){
        var principal = context.getPrincipal();
        // Administrators return silently. Anyone else, including a null principal reported as
        // Unknown, is logged and gets a RuntimeException.
        if(principal != null && principal.isAdministrator()) return;
        String user = principal == null?"Unknown":principal.getPrincipalId();
        log.error("User {} is not administrator",user);
        throw new RuntimeException("Unauthorized access: %s. User %s is not admin".formatted(principal,user));
    }
}
