/*
 * Base for scheduled listeners that must do one piece of work per tick across a cluster.
 * handleEvent first reads a boolean system setting and returns if it is off. It then opens a
 * ClusterTickGuard keyed by the tick key and returns if the exclusive lock failed. Otherwise it
 * loads the status singleton through a system session and calls the subclass's two-argument
 * handleEvent. The status document is saved afterwards even if the subclass throws, and the guard
 * is closed on every exit path.
 */
package com.melvodor.nuxeo.importer.listener;

import com.melvodor.nuxeo.CoreConstants;
import com.melvodor.nuxeo.importer.adapter.LimuImportStatusAdapter;
import com.melvodor.nuxeo.importer.automation.util.ClusterTickGuard;
import com.melvodor.nuxeo.vocab.SystemSettingsVocab;

import lombok.extern.log4j.Log4j2;

import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventListener;

@Log4j2
public abstract class BasicListener implements EventListener {
    private final String vocabKey;
    private final String kvTickKey;
    private final long runLockMs;
    private final long postRunLockMs;


    public BasicListener(String vocabKey, String kvTickKey, long runLockMs, long postRunLockMs) {
        this.kvTickKey = kvTickKey;
        this.postRunLockMs = postRunLockMs;
        this.runLockMs = runLockMs;
        this.vocabKey = vocabKey;
    }

    protected abstract void handleEvent(Event event, LimuImportStatusAdapter statusAdapter);

    public void handleEvent(Event event) {
        if (!enabled(vocabKey)) {
            return;
        }
        // The guard gets postRunLockMs before runLockMs; the order differs from the constructor's,
        // so keep it when changing either signature.
        try (ClusterTickGuard guard = new ClusterTickGuard(kvTickKey, postRunLockMs, runLockMs)) {

            if (guard.exclusiveLockFailed()) {
                return;
            }
            CoreSession session = CoreInstance.getCoreSessionSystem(CoreConstants.DEFAULT_REPO_NAME);
            LimuImportStatusAdapter statusAdapter = LimuImportStatusAdapter.getSingletonAdapter(session);

            try{
                handleEvent(event, statusAdapter);
            }finally {
                // In finally, so status fields set by the subclass are persisted even when
                // handleEvent throws.
                statusAdapter.saveAtomically();
            }

        }
    }

    /**
     * A new settings object is read on every event, so switching the setting off takes effect on
     * the next tick.
     */
    protected boolean enabled(String key) {
        SystemSettingsVocab systemSettings = new SystemSettingsVocab();
        boolean enabled = systemSettings.getBooleanPropertyValue(key);
        if (!enabled) {
            log.debug("Listener is not enabled by SystemSettings vocab parameter {}", key);
            return false;
        }
        return true;
    }

}
