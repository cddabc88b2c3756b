/*
 * Guards a periodic task across a cluster with a timestamp kept in a shared key-value store: the
 * key holds the epoch millis until which a new run is blocked. The constructor immediately tries
 * to take the lock. Callers check exclusiveLockFailed before doing work and use the guard in
 * try-with-resources, so close either extends the lock by the between-runs delay or removes it.
 * Static helpers read, write or clear any key directly.
 */
package com.melvodor.nuxeo.importer.automation.util;

import com.melvodor.nuxeo.importer.utils.DateUtils;
import com.melvodor.nuxeo.importer.utils.StreamImporterConfig;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import lombok.extern.log4j.Log4j2;

import org.nuxeo.runtime.api.Framework;
import org.nuxeo.runtime.kv.KeyValueService;
import org.nuxeo.runtime.kv.KeyValueStore;

@Log4j2
public class ClusterTickGuard implements AutoCloseable {

    /**
     * Read once at class load; the service and store below are also resolved then, so loading the
     * class needs the Framework running.
     */
    public final static String KV_STORE_NAME = StreamImporterConfig.getImporterKvStoreName();

    private final static KeyValueService kvService = Framework.getService(KeyValueService.class);
    private final static KeyValueStore kv = kvService.getKeyValueStore(KV_STORE_NAME);
    /**
     * Ten days, a run-time lock long enough to act as no limit.
     */
    private final static Long LOCK_INDEFINITE = TimeUnit.DAYS.toMillis(10);
    private final String kvKey;
    private final long betweenRunsLockMs;
    private final long runTimeLockMs;
    /**
     * Start of this run; the between-runs delay is counted from it, not from close.
     */
    private final long reentryStart;
    private boolean exclusiveLock;

    /**
     * constructor for tick guard. the guard keeps a lock in the key-value store so that only one run proceeds
     * while the lock is set.
     *
     * @param keyName          key of the key-value store to use for locking
     * @param betweenRunsLockMs how much should we wait between runs.<ul>
     *                         <li>If positive, this is how much our lock stays set after we finish the current run.</li>
     *                         <li>Otherwise, the lock will be cleared after the run.</li>
     *                         </ul>
     * @param runTimeLockMs     maximum expected run time. The lock stays set for this long on start-up.
     *                         If the guard is not closed, a new run can start once this time runs out.
     */
    public ClusterTickGuard(String keyName, long betweenRunsLockMs, long runTimeLockMs) {
        this.kvKey = keyName;
        this.betweenRunsLockMs = betweenRunsLockMs;
        this.runTimeLockMs = runTimeLockMs;
        this.reentryStart = System.currentTimeMillis();
        this.getExclusiveLock();
    }

    /** lock for the run time, clear after the end. 0 sets betweenRuns lock**/
    public ClusterTickGuard(String keyName, long runTimeLockMs) {
        this(keyName, 0, runTimeLockMs);
    }

    /** lock without a practical run time limit, clear after the end **/
    public ClusterTickGuard(String keyName) {
        this(keyName, 0, LOCK_INDEFINITE);
    }

    /**
     * clear current lock so new request to enter the guard will be successful.
     */
    public void clear() {
        clear(kvKey);
    }

    public long getLockUntil() {
        String lockUntil = kv.getString(kvKey);
        // A missing key reads as 0, meaning no lock; a non-numeric stored value throws
        // NumberFormatException.
        return lockUntil == null ? 0L : Long.parseLong(lockUntil);
    }

    public String getLockUntilStr() {
        long lockUntil = getLockUntil();
        // Null when no lock is stored, otherwise the lock time formatted as an Eastern date-time.
        if (lockUntil == 0) {
            return null;
        } else {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(lockUntil);
            return DateUtils.formatEasternDateTime(c);
        }
    }

    /**
     * see whether we can use exclusive lock
     *  - get last lock timestamp
     *  - if fits criteria, lock until now + run time, unless another node changed the key meanwhile
     * The outcome is kept in exclusiveLock.
     */
    private void getExclusiveLock() {
        long now = System.currentTimeMillis();
        String lockUntil = kv.getString(kvKey);
        // The lock is free once now reaches the stored time, e.g. stored 1000 and now 1000 means
        // the lock is taken.
        if (now < (lockUntil == null ? 0L : Long.parseLong(lockUntil))) {
            // no go, inside the lock period of a parallel transaction
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now);
            log.debug("KV [{}]. Now[{}] < Lock[{}]. Lock not yet expired",
                      kvKey, DateUtils.formatNxqlDate(c), this.getLockUntilStr());
            exclusiveLock = false;
        } else {
            // we have the exclusive lock if the key still holds what we read: set it until now +
            // run time
            exclusiveLock = kv.compareAndSet(kvKey, lockUntil, String.valueOf(now + runTimeLockMs));
        }
    }

    /**
     * call when run is finished to reset the between-runs lock
     */
    public void lockReentry() {
        // Example: a guard built at 1000 with betweenRunsLockMs 60000 blocks new runs until 61000,
        // however long the run took.
        kv.put(kvKey, String.valueOf(reentryStart + betweenRunsLockMs));
    }

    public static void clear(String kvKey) {
        // Works on any key, including one held by another guard.
        kv.remove(kvKey);
    }

    public static void set(String kvKey, String value) { kv.put(kvKey, value);}

    public static String get(String kvKey) { return kv.getString(kvKey);}

    /**
     * upon close(), either lock for the "between runs" time or remove the lock date
     */
    @Override
    public void close() {
        // A guard that did not get the lock leaves the stored value untouched, so it never clears
        // another run's lock.
        if (exclusiveLock) {
            // The shorter constructors pass 0, so their key is removed and the next run may start
            // at once.
            if (betweenRunsLockMs > 0) {
                // keep the lock after the run is done
                lockReentry();
            } else {
                // remove the lock for just-finished mode
                clear();
            }
        }
    }

    /**
     * true if the exclusive lock was not obtained
     */
    public boolean exclusiveLockFailed() {
        // Check right after construction and skip the work when true.
        return !exclusiveLock;
    }

}
