/*
 * Stand-in of the host's transaction helper (not the real one): one flag per thread; the
 * stand-in's repository applies writes at once, so commit and rollback only end the transaction.
 */
package org.nuxeo.runtime.transaction;

public class TransactionHelper {

    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);

    public static boolean isNoTransaction() {
        return !ACTIVE.get();
    }

    public static boolean startTransaction() {
        ACTIVE.set(true);
        return true;
    }

    public static boolean commitOrRollbackTransaction() {
        boolean was = ACTIVE.get();
        ACTIVE.set(false);
        return was;
    }

    /** Suspends the current transaction, runs in a new one, then resumes the first. */
    public static void runInNewTransaction(Runnable runnable) {
        boolean was = ACTIVE.get();
        ACTIVE.set(true);
        try {
            runnable.run();
        } finally {
            ACTIVE.set(was);
        }
    }

    /** Joins the current transaction, or runs in a new one when none is active. */
    public static void runInTransaction(Runnable runnable) {
        if (ACTIVE.get()) {
            runnable.run();
        } else {
            runInNewTransaction(runnable);
        }
    }
}
