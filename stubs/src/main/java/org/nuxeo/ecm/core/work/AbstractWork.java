/*
 * Stand-in of the host's base work (not the real one): an id, the repository and document it is
 * about, a status text, and a system session opened on demand. run() calls work() then cleanUp();
 * the work manager runs it as the system user inside a transaction.
 */
package org.nuxeo.ecm.core.work;

import java.util.UUID;

import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.work.api.Work;

public abstract class AbstractWork implements Work {

    protected String id;

    protected String repositoryName;

    protected String docId;

    protected transient CoreSession session;

    protected volatile String status;

    protected AbstractWork() {
        this(UUID.randomUUID().toString());
    }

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
    public String getStatus() {
        return status;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getCategory() {
        return getClass().getSimpleName();
    }

    @Override
    public int getRetryCount() {
        return 0;
    }

    public abstract void work();

    /** Called after work(), whether it succeeded or not; drops the session. */
    public void cleanUp(boolean ok, Exception e) {
        session = null;
    }

    @Override
    public void run() {
        boolean ok = false;
        Exception error = null;
        try {
            work();
            ok = true;
        } catch (RuntimeException e) {
            error = e;
            throw e;
        } finally {
            cleanUp(ok, error);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + id + ", " + repositoryName + ", " + docId + ")";
    }
}
