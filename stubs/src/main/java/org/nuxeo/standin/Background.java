/*
 * Stand-in machinery of the host (not the real thing): waits until the background activity of the
 * host is over — works, async listeners, bulk commands and stream processors — as the host's
 * Search.WaitForIndexing operation and tests need.
 */
package org.nuxeo.standin;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class Background {

    private Background() {
    }

    /** True when no work, async listener or bulk command runs and every consumed log is drained. */
    public static boolean isIdle() {
        return Works.isIdle() && Events.isIdle() && Bulk.isIdle() && Streams.isIdle();
    }

    /** Waits until everything is idle (seen twice in a row); false when the timeout came first. */
    public static boolean awaitIdle(Duration timeout) {
        return poll(Background::isIdle, timeout);
    }

    static boolean poll(BooleanSupplier idle, Duration timeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        int seen = 0;
        while (true) {
            seen = idle.getAsBoolean() ? seen + 1 : 0;
            if (seen >= 2) {
                return true;
            }
            if (System.nanoTime() > deadline) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
