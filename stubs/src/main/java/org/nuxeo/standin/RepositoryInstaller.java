/*
 * Host stand-in (not the real runtime component): installs the repository area: the
 * RepositoryManager and TrashService (purging is Repository.remove) services, the extension points
 * TypeService#schema (rank 10), TypeService#doctype (rank 20) and DocumentAdapterService#adapters
 * (rank 30), and, once started, the initial documents (/, /default-domain, /default-domain/workspaces).
 */
package org.nuxeo.standin;

import org.nuxeo.ecm.core.api.adapter.DocumentAdapterFactory;
import org.nuxeo.ecm.core.api.repository.RepositoryManager;
import org.nuxeo.ecm.core.api.trash.TrashService;

public final class RepositoryInstaller {

    private RepositoryInstaller() {
    }

    public static void install() {
        Host.register(RepositoryManager.class, new RepositoryManager());
        Host.register(TrashService.class, (session, refs) -> Repository.get().remove(refs));
        Host.extensionPoint("org.nuxeo.ecm.core.schema.TypeService", "schema", 10, Schemas::contributeSchema);
        Host.extensionPoint("org.nuxeo.ecm.core.schema.TypeService", "doctype", 20, Schemas::contributeDoctype);
        Host.extensionPoint("org.nuxeo.ecm.core.api.DocumentAdapterService", "adapters", 30,
                e -> Repository.get().registerAdapter(e.getAttribute("class"),
                        (DocumentAdapterFactory) Host.newInstance(e.getAttribute("factory"))));
        Host.onStarted(() -> Repository.get().init());
    }
}
