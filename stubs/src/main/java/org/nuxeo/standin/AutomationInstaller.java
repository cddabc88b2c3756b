/*
 * Stand-in of the host's automation component (not the real one): registers the automation service,
 * serves the operations extension point (<operation class="..."/>) and registers the host
 * operations the plug-in calls (Search.WaitForIndexing, Bulk.RunAction).
 */
package org.nuxeo.standin;

import org.nuxeo.ecm.automation.AutomationService;

public final class AutomationInstaller {

    private AutomationInstaller() {
    }

    public static void install() {
        Host.register(AutomationService.class, Automation.INSTANCE);
        Host.extensionPoint("org.nuxeo.ecm.core.operation.OperationServiceComponent", "operations", 50, el -> {
            String className = el.getAttribute("class").trim();
            try {
                Automation.INSTANCE.register(Class.forName(className));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Unknown operation class " + className, e);
            }
        });
        Automation.INSTANCE.register(WaitForIndexing.class);
        Automation.INSTANCE.register(BulkRunAction.class);
    }
}
