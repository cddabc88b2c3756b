/*
 * Stand-in of the host's base work (not the real one): an id, the repository and document it is
 * about, a status text, and a system session opened on demand. run() calls work(); the work manager
 * runs it as the system user inside a transaction.
 */
package org.nuxeo.ecm.core.work;

import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.work.api.Work;

public abstract class AbstractWork implements Work {

    protected String id;

    protected String repositoryName;

    protected String docId;

    protected transient CoreSession session;

    protected volatile String status;

    protected AbstractWork(String id) {
        this.id = id;
    }

    public void setDocument(String repositoryName, String docId) {
        this.repositoryName = repositoryName;
        this.docId = docId;
    }

    public void openSystemSession() {
        session = CoreInstance.getCoreSessionSystem(repositoryName);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getId() {
        return id;
    }

    public abstract void work();

    @Override
    public void run() {
        work();
    }
}
